package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Helper object to embody state used to track ArtifactFile actions within a
 * local transactional environment.
 *
 * Supports creating, replacing, and deleting of artifact files, which can be
 * undone and/or "deferred to commit" if transactional semantics require.
 *
 * Also supports streaming artifact file data into a temp file that is moved
 * into place when the stream ends.
 */
@Managed
@Key(
	name = "PrimaryKey",
	ordered = false,
	unique = true,
	fields = "m_filePath" )
class ArtifactFileSprite {

	// Simple file path of the data file as known in the Artifact Data Repository
	// (used as the sprite key)
	//
	private final String m_filePath;

	// Full path of the file in the local file system
	//
	private final String m_fileSystemPath;

	// Transaction notifier to support cleanup of on-disk files after a transaction
	//
	private final SpriteTransactionNotifier m_transactionNotifier;

	// True if the file existed when the sprite was loaded into the current transaction, and
	// false if the file did not exist when the sprite was loaded and should be deleted
	// on rollback.
	//
	private boolean m_fileExistedAtStart;

	// Path to a backup copy of the file in case of rollback.
	//
	private String m_backupPath;

	// Path to the streamed data that is to be concatenated together at
	// the end of the stream.
	//
	private String m_streamTempFilePath;

	//
	// Retrieve the ArtifactFileSprite identified by the specified field values, or
	// create a new ArtifactFile Sprite using the primary key passed in.
	//
	static ArtifactFileSprite getOrCreate(String filePath, String fileSystemPath) {

		// Query for an existing artifact file sprite and create a new one if necessary
		//
		KeyManager<ArtifactFileSprite> km = new KeyManager<ArtifactFileSprite>();
		// The key holds the artifact path only, so two ArtifactFile objects with the same path
		// always resolve to the same sprite.
		KeyQuery<ArtifactFileSprite> kq = km.createKeyQuery(ArtifactFileSprite.class, "PrimaryKey");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add("m_filePath", filePath);

		// Only sprites on this node are searched, since they track files in this node's local file
		// system.
		kq.setQueryScope(QueryScope.QUERY_LOCAL);
		kq.defineQuery(fvl);
		KeyFieldValueList additionalFields = new KeyFieldValueList();
		additionalFields.add("m_fileSystemPath", fileSystemPath);

		// The system path in additionalFields is used only when the sprite is created; an existing
		// sprite keeps its own. The write lock is held until the transaction ends.
		return kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
	}

	//
	// Retrieve the ArtifactFileSprite identified by the specified file path.
	//
	static ArtifactFileSprite get(String filePath) {

		KeyManager<ArtifactFileSprite> km = new KeyManager<ArtifactFileSprite>();
		KeyQuery<ArtifactFileSprite> kq = km.createKeyQuery(ArtifactFileSprite.class, "PrimaryKey");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add("m_filePath", filePath);

		kq.setQueryScope(QueryScope.QUERY_LOCAL);
		kq.defineQuery(fvl);

		return kq.getSingleResult(LockMode.READLOCK);
	}

	//
	// Construct a new ArtifactFileSprite to track file operations
	//
	private ArtifactFileSprite(@KeyField(fieldName = "m_filePath") String filePath,
		                         @KeyField(fieldName = "m_fileSystemPath") String fileSystemPath) {

		m_filePath = filePath;
		m_fileSystemPath = fileSystemPath;
		// Existence is captured once, when the sprite is created, and decides rollback: restore
		// from backup if the file existed, delete it if not.
		m_fileExistedAtStart = (new File(m_fileSystemPath).exists());
		// This notifier runs the commit and rollback cleanup for this sprite.
		m_transactionNotifier = new SpriteTransactionNotifier(this);
		m_backupPath = null;
		m_streamTempFilePath = null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ArtifactFileSprite{");
		sb.append("m_filePath=");
		sb.append(m_filePath);
		sb.append(",m_fileSystemPath=");
		sb.append(m_fileSystemPath);
		sb.append(",m_fileExistedAtStart=");
		sb.append(m_fileExistedAtStart);
		sb.append(",m_backupPath=");
		sb.append(m_backupPath);
		sb.append(",m_streamTempFilePath=");
		sb.append(m_streamTempFilePath);
		sb.append("}");
		return sb.toString();
	}

	//
	// Get the file system path for the file tracked by this sprite.
	//
	String getFileSystemPath() {
		return m_fileSystemPath;
	}

	//
	// Test whether the file existed when the sprite was newly created.
	//
	boolean getFileExistedAtStart() {
		return m_fileExistedAtStart;
	}

	//
	// Get the backup path for the file tracked by this sprite.
	//
	String getFileBackupPath() {
		return m_backupPath;
	}

	//
	// Get the path to a temp file that is to receive data being  buffered or streamed.
	//
	String getStreamTempFilePath() {
		return m_streamTempFilePath;
	}

	//
	// Create the specified artifact file.
	//
	void createFile(InputStream sourceStream) throws IOException {

		Path filePath = Paths.get(m_fileSystemPath);
		mkdirs(filePath);
		// An existing file is overwritten without a backup; only deleteFile makes the copy that
		// rollback restores.
		Files.copy(sourceStream, filePath, StandardCopyOption.REPLACE_EXISTING);
	}

	//
	// Delete the specified artifact file.
	//
	void deleteFile() throws IOException {

		// The backup must be taken before the delete, or rollback has nothing to restore.
		backupOriginalFile();
		Files.deleteIfExists(Paths.get(m_fileSystemPath));
		// The file is already gone, so commit does not need to delete it again.
		m_transactionNotifier.clearDeleteOnCommit();
	}

	//
	// Mark the specified artifact file to be deleted (but only when the current
	// transaction commits).
	//
	// This is meant for use with temporary data files that are used for
	// local processing and then removed after they have been used.
	//
	void deleteFileOnCommit() {

		m_transactionNotifier.setDeleteOnCommit();
	}

	//
	// Stream the specified data into an artifact file.
	//
	// The data is buffered in a temp file until the stream completes successfully. Each character
	// of the data is one byte (ISO-8859-1), as StreamByDistributedMethod sends it.
	//
	void streamFile(ArtifactFile.StreamMode mode, String data) throws IOException {

		if (mode == ArtifactFile.StreamMode.BEGIN) {

			// Starting the stream requires that we create the stream buffer, which is a temp file.
			assert (m_streamTempFilePath == null);

			// The stream buffer is a separate file under temp/, not this sprite's own path.
			ArtifactFile tempFile = new ArtifactFile(ArtifactFile.constructTempFilePath());
			Path tempFilePath = tempFile.getFileSystemPath();
			mkdirs(tempFilePath);

			// Without options, Files.write creates or truncates, so a repeated BEGIN starts from
			// empty data.
			Files.write(tempFilePath, data.getBytes(StandardCharsets.ISO_8859_1));
			m_streamTempFilePath = tempFilePath.toString();

		} else if (mode == ArtifactFile.StreamMode.CONTINUE) {

			// Continuing the stream just appends new data to the stream buffer.
			assert (m_streamTempFilePath != null);

			// APPEND without CREATE fails with NoSuchFileException if the buffer file is missing.
			Files.write(Paths.get(m_streamTempFilePath), data.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);

		} else if (mode == ArtifactFile.StreamMode.END) {

			Path destinationPath = Paths.get(m_fileSystemPath);
			// The existing file is removed through deleteFile so a backup exists; Files.move below
			// has no REPLACE_EXISTING and would otherwise fail.
			if (destinationPath.toFile().exists()) {
				// Making the stream a replacement for an existing file requires that we make a
				// backup of the existing file.
				deleteFile();
			}

			if (m_streamTempFilePath == null) {
				// No stream buffer was started, so the whole content is in this last chunk.
				createFile(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)));
			} else {
				// Append the last chunk to the disk file.
				Path tempFilePath = Paths.get(m_streamTempFilePath);
				Files.write(tempFilePath, data.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);

				mkdirs(destinationPath);
				Files.move(tempFilePath, destinationPath);
				// Cleared so the commit cleanup does not look for the buffer that has just been
				// moved.
				m_streamTempFilePath = null;
			}

		} else {
			// If we're not beginning, continuing or ending the stream, it must be aborted.
			assert (mode == ArtifactFile.StreamMode.ABORT);

			// Aborting in the middle of a streaming transfer
			// means we just get rid of the streaming buffer file.
			//
			if (m_streamTempFilePath != null) {
				try {
					Files.deleteIfExists(Paths.get(m_streamTempFilePath));
				} catch (IOException e) {
					logDeleteFileError(m_streamTempFilePath, e);
				}
				// Cleared even if the delete failed, so commit does not try again.
				m_streamTempFilePath = null;
			}
		}
	}

	//
	// Create all the directories in the file path so that it can be
	// created/copied/moved later.
	//
	private void mkdirs(Path path) throws IOException {

		Path parentDirectory = path.getParent();
		if (parentDirectory != null) {
			new ArtifactCacheDirectory(parentDirectory).createArtifactDirectory();
			assert(parentDirectory.toFile().exists());
		}
	}


	//
	// Save a temporary copy of the local file in the local artifact store so that we can
	// restore the original state of the environment in case of any rollback.
	//
	private void backupOriginalFile() throws IOException {

		// Files that did not exist at start need no backup, because rollback simply deletes them.
		if (m_fileExistedAtStart) {
			//
			// The first time this is called create a backup copy of the file.
			// Subsequent calls will not recreate the backup copy because the file
			// may have previously been removed or replaced.  On rollback we want to
			// restore to the true original state.
			//
			if (m_backupPath == null) {
				ArtifactFile tempFile = new ArtifactFile(ArtifactFile.constructTempFilePath());
				Path backupFilePath = tempFile.getFileSystemPath();
				mkdirs(backupFilePath);
				// No REPLACE_EXISTING is needed, since the UUID name makes the target new.
				Files.copy(Paths.get(m_fileSystemPath), backupFilePath);

				m_backupPath = backupFilePath.toString();
			}
		}
	}

	private void logDeleteFileError(String filePath, Exception e) {
	}

	//
	// Local class deriving from TransactionNotifier to clean up on-disk files
	// when the transaction commits or rolls back.
	//
	private static class SpriteTransactionNotifier extends TransactionNotifier {

		SpriteTransactionNotifier(ArtifactFileSprite sprite) {
			super();
			m_sprite = sprite;
		}

		//
		// Invoke this method to remove the artifact file on commit.
		//
		void setDeleteOnCommit() {
			m_deleteOnCommit = true;
		}

		//
		// Invoke this method to clear the flag indicating that the file
		// should be deleted on commit (because it has been explicitly deleted).
		//
		void clearDeleteOnCommit() {
			m_deleteOnCommit = false;
		}

		@Override
		public void onCommit() {

			//
			// If requested, remove the artifact file.
			//

			if (m_deleteOnCommit) {
				try {
					Files.deleteIfExists(Paths.get(m_sprite.getFileSystemPath()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			//
			// Remove the backup file that was retained for undo.
			//
			String backupCopyPath = m_sprite.getFileBackupPath();
			if (backupCopyPath != null) {
				try {
					Files.deleteIfExists(Paths.get(backupCopyPath));
				} catch (IOException ioe) {
				}
			}

			//
			// Remove the temp file used to stage a streamed file.
			//
			String streamTempFilePath = m_sprite.getStreamTempFilePath();
			if (streamTempFilePath != null) {
				try {
					Files.deleteIfExists(Paths.get(streamTempFilePath));
				} catch (IOException ioe) {
				}
			}

			//
			// Clean up the managed object tracking this too.
			//
			if (! ManagedObject.isEmpty(m_sprite)) {
				// getOrCreate took a write lock, which lasts until commit, so the sprite can be
				// deleted here; the next transaction gets a new sprite that reads file existence
				// again.
				assert (Transaction.hasWriteLock(m_sprite));
				ManagedObject.delete(m_sprite);
			}
		}

		@Override
		public void onRollback() {

			Path filePath = Paths.get(m_sprite.getFileSystemPath());

			//
			// Restore the backup file.
			//
			if (m_sprite.getFileExistedAtStart()) {
				String backupCopyPath = m_sprite.getFileBackupPath();
				if (backupCopyPath != null) {
					try {
						// The backup overwrites whatever the transaction wrote. If the file
						// existed but was never deleted, it has no backup and keeps its changed
						// contents.
						Files.move(Paths.get(backupCopyPath), filePath, StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException ioe) {}
				}
			} else {

				//
				// File should not have been backed up.
				//
				assert m_sprite.getFileBackupPath() == null;

				//
				// The file did not exist at the start, so delete it on rollback.
				//
				try {
					// Whatever the transaction wrote at this path is removed, including a file
					// created by a completed stream.
					Files.deleteIfExists(filePath);
				} catch (IOException ioe) {}
			}

			//
			// Remove the temp file used to stage a stream that did not end.
			//
			String streamTempFilePath = m_sprite.getStreamTempFilePath();
			if (streamTempFilePath != null) {
				try {
					Files.deleteIfExists(Paths.get(streamTempFilePath));
				} catch (IOException ioe) {}
			}
		}

		//
		// Artifact Data Repository artifact sprite being tracked
		//
		private final ArtifactFileSprite m_sprite;

		//
		// True if the file should be deleted when the enclosing transaction commits.
		//
		private boolean m_deleteOnCommit = false;
	}
}

package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.Transaction;
import com.streambase.sb.util.Util;
import com.tibco.ep.sb.ads.ArtifactException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a file within the Artifact Data Repository.
 * Knows about multiple operations that can be performed on the file depending on how it
 * was created.
 */
public class ArtifactFile {

	private static final Logger m_logger = LoggerFactory.getLogger(ArtifactFile.class);

	/**
	 * BEGIN starts a new stream with no temp path yet, and CONTINUE, END and ABORT need the path
	 * returned at BEGIN.
	 */
	enum StreamMode { BEGIN, CONTINUE, END, ABORT }

	static final String TEMP_DIRECTORY_NAME = "temp";
	private static int CHECKSUM_BUFFER_SIZE = 4096;
	/**
	 * Changing the algorithm changes every hex checksum this class produces, so checksums computed
	 * earlier would no longer match in exists(String) or sameData.
	 */
	static final String CHECKSUM_MESSAGE_DIGEST_ALGORITHM = "MD5";

	/**
	 * Fully qualified filename of the artifact file from the perspective of the
	 * Artifact Data Repository, of the form Type/Name/Version.
	 */
	private final String m_artifactFile;

	/**
	 * Fully qualified path to the file in the file system from the perspective
	 * of the operating system: the artifact file path appended to the artifact
	 * cache directory.
	 */
	private final Path m_fileSystemPath;

	  //
	  // Template for encoding parts of an artifact path to
	  // avoid possible collisions and illegal filesystem characters
	  // when we use the path as a filesystem path.
	  //
	static final String ENCODED_DOT = "&#46;";
	/**
	 * No replacement contains a slash or backslash, so an encoded component stays one path
	 * segment; for example "a/b" becomes "a&#47;b".
	 */
	static final String ENCODED_LESS_THAN = "&lt;";
	static final String ENCODED_GREATER_THAN = "&gt;";
	static final String ENCODED_COLON = "&#58;";
	static final String ENCODED_QUOTE = "&quot;";
	static final String ENCODED_SLASH = "&#47;";
	static final String ENCODED_BACK_SLASH = "&#92;";
	static final String ENCODED_VERTICAL_BAR = "&#124;";
	static final String ENCODED_QUESTION_MARK = "&#63;";
	static final String ENCODED_ASTERISK = "&#42;";
	static final String ENCODED_AMPERSAND = "&amp;";

	//
	// Get the path of the directory used to store artifacts.
	// This can be called with or without an active transaction.
	//
	private static String getArtifactCacheDirectory() {

		// Inside a transaction the caller's transaction is reused; a nested one-off transaction is
		// only started when none is active.
		if (Transaction.isActive()) {
			return ArtifactService.getArtifactService().getArtifactCacheDirectory();
		} else {

			// We must run in a transaction, so run a one-off transaction for the query.
			return new Transaction("Retrieve path to the artifact cache directory") {
				// getDirectoryPath reads this field after execute(), so it depends on run() having
				// assigned it.
				String m_artifactCachePath; // this must be initialized before run() returns

				@Override
				protected void run() throws Rollback {
					m_artifactCachePath = ArtifactService.getArtifactService().getArtifactCacheDirectory();
				}

				String getDirectoryPath() {
					execute();
					return m_artifactCachePath;
				}
			}.getDirectoryPath();
		}
	}

	//
	// Construct a file path for an artifact store in the artifact cache directory.
	// The file path is of the form Type/Name/Version where each component
	// might be slightly modified (encoded) to avoid collisions with other
	// artifacts and filesystem restrictions.
	//
	private static String constructFilePath(String type, String name, String version) {

		// Example: ("Style", "a/b", "..") gives "Style/a&#47;b/&#46;&#46;". A null component
		// throws NullPointerException in getSafeFileName.
		StringBuilder sb = new StringBuilder();
		sb.append(getSafeFileName(type));
		sb.append('/');
		sb.append(getSafeFileName(name));
		sb.append('/');
		sb.append(getSafeFileName(version));

		return sb.toString();
	}

	//
	// Construct a filepath in a special temp directory for an artifact store.
	//
	// This is used for files that are getting streamed to the server (and are not yet
	// in the artifact directory in their final name).
	//
	static String constructTempFilePath() {

		StringBuilder sb = new StringBuilder();
		sb.append(TEMP_DIRECTORY_NAME);
		sb.append('/');
		// The random UUID gives each temp file its own name under temp/, so separate streams and
		// backups never share a file.
		sb.append(UUID.randomUUID().toString());

		return sb.toString();
	}

	//
	// Convert any characters that might be illegal to have in a file or folder name.
	// We encode them so that we don't end up using separators (slash or backslash)
	// and also don't end up with different artifact names mapping to the same
	// filesystem location. The names "." and ".." are encoded as well.
	//
	private static String getSafeFileName(String fileName) {

		// Only names that are exactly "." or ".." are encoded; "..." or "a.b" are kept as they
		// are.
		if (fileName.equals(".")) {
			return ENCODED_DOT;
		}
		else if (fileName.equals("..")) {
			return (ENCODED_DOT + ENCODED_DOT);
		}
		else {
			StringBuilder safePath = new StringBuilder();
			char[] chars = fileName.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				if (c == '<') {
					safePath.append(ENCODED_LESS_THAN);
				} else if (c == '>') {
					safePath.append(ENCODED_GREATER_THAN);
				} else if (c == ':') {
					safePath.append(ENCODED_COLON);
				} else if (c == '"') {
					safePath.append(ENCODED_QUOTE);
				} else if (c == '/') {
					safePath.append(ENCODED_SLASH);
				} else if (c == '\\') {
					safePath.append(ENCODED_BACK_SLASH);
				} else if (c == '|') {
					safePath.append(ENCODED_VERTICAL_BAR);
				} else if (c == '?') {
					safePath.append(ENCODED_QUESTION_MARK);
				} else if (c == '*') {
					safePath.append(ENCODED_ASTERISK);
				} else if (c == '&') {
					safePath.append(ENCODED_AMPERSAND);
				} else {
					safePath.append(c);
				}
			}
			return safePath.toString();
		}
	}

	//
	// Create a new temporary artifact file from an input stream.
	//
	// The file is removed when the current transaction commits. If creating
	// the file fails, it is removed immediately and the error is rethrown.
	//
	static ArtifactFile createTempFile(InputStream data) throws ArtifactException {

		ArtifactFile tempFile = new ArtifactFile(constructTempFilePath());
		try {
			tempFile.createFile(data);
			// Delete-on-commit is set only after the file was written; on failure removeFile
			// deletes it at once, and its own error is dropped so the original one is rethrown.
			tempFile.removeOnCommit();
		} catch (ArtifactException ae) {
			try {
				tempFile.removeFile();
			} catch (ArtifactException e1) {
			}
			throw ae;
		}

		return tempFile;
	}


	//
	// Create or resume a file for streaming.
	//
	// The mode of operation indicates the use of that file we expect to get
	// from the caller.
	//
	static ArtifactFile attachTempFileForStream(StreamMode mode, String tempFilePath) {

		ArtifactFile tempFile;

		if (mode == StreamMode.BEGIN) {

			// Starting a new stream should get an empty existing temp file name,
			// as we don't have one yet.
			assert (tempFilePath.length() == 0);

			// Create a fresh temp file as that is where the stream will be written to.
			tempFile = new ArtifactFile(constructTempFilePath());
			// Nothing is written at this path here; the mark makes the commit remove whatever is
			// later written to it.
			tempFile.removeOnCommit();

		} else {

			// Continuing, ending or aborting the stream should get an existing temp file name,
			// because we should already be streaming.
			assert (mode == StreamMode.CONTINUE || mode == StreamMode.END || mode == StreamMode.ABORT);
			assert (tempFilePath.length() > 0);
			assert (! tempFilePath.contains("\\")); // paths must be cross-platform

			tempFile = new ArtifactFile(tempFilePath);

			// The temp file must lie within the temp directory of the artifact cache.
			Path tempDirectory = Paths.get(getArtifactCacheDirectory(), TEMP_DIRECTORY_NAME).toAbsolutePath().normalize();
			Path resolvedPath = tempFile.getFileSystemPath().toAbsolutePath().normalize();
			// normalize() collapses "..", so "temp/../Style/x" resolves outside the temp directory
			// and is rejected, as is the temp directory itself. Unlike the asserts above, this
			// check runs even without -ea.
			if (! resolvedPath.startsWith(tempDirectory) || resolvedPath.equals(tempDirectory)) {
				throw new IllegalArgumentException("Invalid temporary artifact file path " + tempFilePath);
			}
		}

		return tempFile;
	}

	/**
	 * Set the POSIX attributes ownerRead, ownerWrite, and ownerExecute of a file if supported.
	 *
	 * @param datafile The path of the file to change.
	 */
	static void setPermissions(Path datafile) throws IOException {
		// Only filesystems supporting POSIX attributes are handled.
		if (Files.getFileAttributeView(datafile, PosixFileAttributeView.class) != null) {
			// getFileAttributeView returns null when POSIX attributes are unsupported, and the
			// file is then left unchanged.
			setFilePermissionsPosix(datafile);
		}
	}

	private static void setFilePermissionsPosix(Path datafile) throws IOException {
		// Set user permissions using POSIX - owner based.
		assert File.separatorChar == '/' : "attempting to set POSIX file attributes on non-UNIX system";
		Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
		perms.add(PosixFilePermission.OWNER_READ);
		perms.add(PosixFilePermission.OWNER_WRITE);
		perms.add(PosixFilePermission.OWNER_EXECUTE);
		// The set replaces all existing permissions, so group and others lose all access; for
		// example 0755 becomes 0700.
		Files.setPosixFilePermissions(datafile, perms);
	}

	private static void setFilePermissionsAcl(Path datafile) throws IOException {
		// Set user permissions using ACL - owner based.
		// NOTE - this method is not currently used.
		// Its intent would be to mimic owner-based POSIX permissions.
		assert File.separatorChar == '\\' : "attempting to set ACL-based file attributes on non-Windows system";

		FileOwnerAttributeView ownerView = Files.getFileAttributeView(datafile, FileOwnerAttributeView.class);
		assert ownerView != null;

		AclFileAttributeView aclView = Files.getFileAttributeView(datafile, AclFileAttributeView.class);
		assert aclView != null;

		Set<AclEntryPermission> permissions = EnumSet.of(
				AclEntryPermission.READ_DATA, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_ATTRIBUTES,
				AclEntryPermission.READ_ACL, AclEntryPermission.SYNCHRONIZE,
				AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.WRITE_ATTRIBUTES,
				AclEntryPermission.WRITE_ACL, AclEntryPermission.DELETE);

		AclEntry.Builder builder = AclEntry.newBuilder();
		builder.setPrincipal(ownerView.getOwner());
		builder.setType(AclEntryType.ALLOW);
		builder.setPermissions(permissions);

		AclEntry ownerEntry = builder.build();
		List<AclEntry> ownerReadOnly = new ArrayList<AclEntry>();
		ownerReadOnly.add(ownerEntry);
		// setAcl replaces the whole ACL, leaving the owner entry as the only one.
		aclView.setAcl(ownerReadOnly);
	}

	/**
	 * Create a new ArtifactFile object for a file in the artifact file repository.
	 * @param type Artifact type used in the file path (Style, RuleBook .. etc.)
	 * @param name Artifact name used in the file path.
	 * @param version Artifact version used in the file path.
	 */
	public ArtifactFile(String type, String name, String version) {
		m_artifactFile = constructFilePath(type, name, version);
		m_fileSystemPath = Paths.get(getArtifactCacheDirectory(), m_artifactFile);
	}

	//
	// Create a new ArtifactFile using a prepared artifact file path
	// (instead of constructing one from elements of the path.)
	//
	ArtifactFile(String filePath) {
		m_artifactFile = filePath;
		// The path is used without encoding, so the caller must supply one that is already a valid
		// relative path, such as one from constructTempFilePath.
		m_fileSystemPath = Paths.get(getArtifactCacheDirectory(), m_artifactFile);
	}

	// An artifact file is stored in the Artifact Repository by a path made of
	// Type / Name / Version, for example, InputAdapter/StreamReader1/v1
	String getArtifactFile() {
		return m_artifactFile;
	}

	//
	// An artifact file is stored in the File System with the same path as its
	// description in ADS, but appended to the root directory of the Artifact
	// Data Repository.
	//
	public Path getFileSystemPath() {
		return m_fileSystemPath;
	}

	//
	// Determine whether the artifact file exists or not.
	//
	boolean exists() {
		return m_fileSystemPath.toFile().exists();
	}

	//
	// Determine whether the artifact file exists and that it has the expected hex checksum.
	//
	boolean exists(String checkSumHex) {
		if (! exists()) {
			return false;
		}
		try {
			// The comparison ignores case, so a caller's upper- or lower-case hex both match.
			return calculateHexChecksum().equalsIgnoreCase(checkSumHex);
		} catch (ArtifactException e) {
			// This is the one place where we do not want to throw an exception.
			// In the case of an I/O exception simply report that the file does not exist.
			//
			m_logger.debug("Unable to calculate checksum on artifact data file {}", getFileSystemPath());
			// A read failure reports the file as missing instead of throwing.
			return false;
		}
	}

	//
	// Create a new artifact file based on the contents of the specified input stream.
	// The file is removed if the containing transaction is not committed.
	//
	void createFile(InputStream data) throws ArtifactException {

		// The sprite is keyed by the artifact path and taken with a write lock, so all file
		// operations on one path within a transaction share one sprite and its rollback state.
		ArtifactFileSprite sprite = ArtifactFileSprite.getOrCreate(m_artifactFile, m_fileSystemPath.toString());
		try {
			sprite.createFile(data);
		} catch (IOException e) {
			throw new ArtifactException("Unable to create artifact file " + m_fileSystemPath + ": " + e.getMessage(), e);
		}
	}

	//
	// Create a new artifact file based on the contents of the specified file.
	// The file is removed if the containing transaction is not committed.
	//
	void createFile(ArtifactFile sourceFile) throws ArtifactException {

		try (InputStream inputStream = new FileInputStream(sourceFile.getFileSystemPath().toString())) {
			createFile(inputStream);
		} catch (FileNotFoundException e) {
			throw new ArtifactException("Unable to create artifact file " + m_fileSystemPath +
			  " because the source file " + sourceFile.getFileSystemPath().toString() + " does not exist.");
		} catch (IOException e1) {
			assert(false);
		}
	}

	//
	// Stream the specified data into an artifact file one piece at a time.
	// The mode identifies whether the data begins, continues or ends the stream,
	// or whether the stream is aborted.
	//
	void streamFile(StreamMode mode, String data) throws ArtifactException {

		ArtifactFileSprite sprite = ArtifactFileSprite.getOrCreate(m_artifactFile, m_fileSystemPath.toString());
		try {
			sprite.streamFile(mode, data);
		} catch (IOException e) {
			throw new ArtifactException("Unable to create artifact file " + m_fileSystemPath + ": " + e.getMessage(), e);
		}
	}

	//
	// Remove the artifact file from the file system.  Its contents are lost
	// immediately.
	//
	void removeFile() throws ArtifactException {
		ArtifactFileSprite sprite = ArtifactFileSprite.getOrCreate(m_artifactFile, m_fileSystemPath.toString());
		try {
			m_logger.debug("Removing artifact data file {}", getFileSystemPath());
			sprite.deleteFile();
		} catch (IOException e) {
			throw new ArtifactException("Unable to remove artifact file " + m_fileSystemPath + ": " + e.getMessage(), e);
		}
	}

	//
	// Remove the artifact file when the current transaction commits.
	//
	void removeOnCommit() {
		ArtifactFileSprite sprite = ArtifactFileSprite.getOrCreate(m_artifactFile, m_fileSystemPath.toString());
		sprite.deleteFileOnCommit();
	}

	//
	// Test whether two artifact files contain the same data.
	// Both files must exist and have the same checksum to be considered equal.
	//
	boolean sameData(ArtifactFile otherFile) throws ArtifactException {

		// These asserts only run with -ea; without them, a missing file makes calculateHexChecksum
		// throw ArtifactException.
		assert (exists());
		assert (otherFile.exists());

		//
		// Compare checksums
		//
		String myChecksum = calculateHexChecksum();
		String yourChecksum = otherFile.calculateHexChecksum();

		return myChecksum.equals(yourChecksum);
	}

	//
	// Calculate the hex checksum of the artifact file.
	//
	String calculateHexChecksum() throws ArtifactException {
		try (InputStream inputStream = Files.newInputStream(m_fileSystemPath)) {
			return calculateChecksum(m_fileSystemPath.toString(), inputStream);
		} catch (IOException e) {
			throw new ArtifactException("Unable to calculate checksum for artifact file " +
			  m_fileSystemPath.toString() + ": " + e.getMessage(), e);
		}
	}

	//
	// Calculate the hex checksum of the data read from the input stream.
	//
	static String calculateChecksum(String filePath, InputStream inputStream) throws ArtifactException {

		try {
			// A new digest is made on every call, so concurrent calls share no digest state.
			MessageDigest messageDigest = MessageDigest.getInstance(CHECKSUM_MESSAGE_DIGEST_ALGORITHM);
			try (DigestInputStream digestInputStream = new DigestInputStream(inputStream, messageDigest)) {
				// Each read asks for at most CHECKSUM_BUFFER_SIZE bytes, so the array is always
				// large enough.
				byte [] buffer = new byte [CHECKSUM_BUFFER_SIZE + 1];
				// Read until end of stream; the digest is updated as the data is read.
				while ((digestInputStream.read(buffer, 0, CHECKSUM_BUFFER_SIZE)) != -1) { }
				// The digest is taken only after the stream is exhausted; an MD5 digest is 16
				// bytes, so the hex string is 32 characters.
				return Util.toHexString(messageDigest.digest());
			}
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new ArtifactException("Unable to calculate checksum for artifact file " +
			  filePath + ": " + e.getMessage(), e);
		}
	}
}

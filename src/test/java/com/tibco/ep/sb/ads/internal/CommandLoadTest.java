/*
 * Drives the load artifact command through both source forms (inline text and file) and both
 * metadata forms, and checks the rule that identical data does nothing while different data
 * conflicts unless force=true and the artifact is inactive. Results are read back with row, which
 * displays a single artifact, and the stored data is checked by reading the file named in column
 * 7. cleanUp removes every artifact of the type that display still reports, so no fixed list has
 * to match what the tests loaded.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.management.Administration.Outcome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static com.tibco.ep.sb.ads.internal.NodeFixture.runFailed;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The load command: both source forms, both metadata forms, the same-data and conflict rules,
 * force, and each rejected parameter combination.
 */
class CommandLoadTest
{
    private static final String T = "cmdload";

    @TempDir
    Path m_dir;

    @BeforeAll
    static void start() throws Exception
    {
        NodeFixture.start();
    }

    @AfterAll
    static void removeArtifacts()
    {
        // Columns 1 and 2 of each display row are the name and version used to rebuild the
        // identifier.
        for (List<String> row : NodeFixture.run("display artifact type=" + T).getRows())
        {
            NodeFixture.deactivateAndRemove("type=" + T + " name=" + row.get(1) + " version=" + row.get(2));
        }
    }

    @Test
    void sameDataDoesNothingOtherDataConflictsUnlessForcedAndNeverWhenActive() throws Exception
    {
        // The trailing space lets each call append its own parameters.
        String id = "load artifact type=" + T + " name=a version=1 ";
        runCompleted(id + "source=hello metadata=meta encoding=UTF-8");
        List<String> row = row("a");
        // Columns 0 to 4 are Type, Name, Version, Encoding and State.
        assertEquals(List.of(T, "a", "1", "UTF-8", "INACTIVE"), row.subList(0, 5));
        // Column 7 is the path of the file that holds the loaded data.
        assertEquals("hello", Files.readString(Path.of(row.get(7))));

        // The expected text is built from the production message constant, with type, name and
        // version as its three arguments.
        String conflict = MessageFormat.format(ArtifactManaged.ARTIFACT_CONFLICT_MESSAGE, T, "a", "1");
        // A change in the data, the metadata or the encoding each counts as a conflict with the
        // stored artifact.
        runFailed(id + "source=other metadata=meta encoding=UTF-8", conflict);
        runFailed(id + "source=hello metadata=other encoding=UTF-8", conflict);
        runFailed(id + "source=hello metadata=meta encoding=ASCII", conflict);

        // force=true replaces the data of an inactive artifact, as the file contents then show.
        runCompleted(id + "source=new metadata=meta encoding=UTF-8 force=true");
        assertEquals("new", Files.readString(Path.of(row("a").get(7))));

        runCompleted("activate artifact type=" + T + " name=a version=1");
        // Loading identical data again completes even while the artifact is ACTIVE and leaves its
        // state unchanged.
        runCompleted(id + "source=new metadata=meta encoding=UTF-8");
        assertEquals("ACTIVE", row("a").get(4));
        // force=true is refused once the artifact is active.
        runFailed(id + "source=newer metadata=meta encoding=UTF-8 force=true",
                "Cannot re-load this artifact using the force=true parameter because the artifact is in the active state.");
    }

    @Test
    void loadReadsSourceFileAndMetadataFile() throws Exception
    {
        Path source = Files.writeString(m_dir.resolve("source.txt"), "from a file");
        Path metadata = Files.writeString(m_dir.resolve("metadata.txt"), "meta from a file");
        runCompleted("load artifact type=" + T + " name=f version=1 sourcefile=" + source + " metadatafile=" + metadata);

        assertEquals("from a file", Files.readString(Path.of(row("f").get(7))));
        Path exported = m_dir.resolve("exported.txt");
        // The metadata is checked through export because display has no metadata column.
        runCompleted("export artifact type=" + T + " name=f version=1 metadata=true file=" + exported);
        assertEquals("meta from a file", Files.readString(exported));
    }

    @Test
    void eachRejectedParameterCombinationFailsWithItsMessage() throws Exception
    {
        Path file = Files.writeString(m_dir.resolve("x.txt"), "x");
        String id = "load artifact type=" + T + " name=e version=1";
        // An empty value for each of type, name and version is refused with its own message,
        // before the source checks below.
        runFailed("load artifact type= name=e version=1 source=x", "A value for the type parameter must be specified.");
        runFailed("load artifact type=" + T + " name= version=1 source=x", "A value for the name parameter must be specified.");
        runFailed("load artifact type=" + T + " name=e version= source=x", "A value for the version parameter must be specified.");
        runFailed(id, "One of the source and sourcefile parameters must be specified");
        runFailed(id + " source=x sourcefile=" + file, "Only one of the source and sourcefile parameters can be specified");
        runFailed(id + " source=x metadata=m metadatafile=" + file,
                "Only one of the metadata and metadatafile parameters can be specified");
    }

    private static List<String> row(String name)
    {
        Outcome display = runCompleted("display artifact type=" + T + " name=" + name);
        assertEquals(1, display.getRows().size(), display.getRows().toString());
        return display.getRows().get(0);
    }
}

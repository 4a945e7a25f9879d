/*
 * Checks the display artifact command's three filters (loaded, the default; required; operator),
 * its verbose columns and its parameter checks against one fixture that setUp builds for all
 * tests. Rows are compared through select, which projects chosen columns, joins them with '|' and
 * sorts them, so the command's row order never matters. AT is the node|engine|operator-name
 * prefix, and appending an operator letter gives the three joined verbose columns for that
 * operator. cleanUp unregisters all five operators for the type and then deactivates and removes
 * the three artifacts.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.management.Administration.Outcome;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.OperatorArtifactManager;
import com.tibco.ep.sb.ads.example.ExampleNode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.tibco.ep.sb.ads.internal.NodeFixture.runCompleted;
import static com.tibco.ep.sb.ads.internal.NodeFixture.runFailed;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The display command: each filter and parameter combination, verbose rows, and the combinations
 * it rejects. Operators A and B are registered for a/1, C for a (latest), E for b (latest), and D
 * has a notifier only; a/1, a/2 and b/1 are loaded, only b/1 is activated (as latest).
 */
class CommandDisplayTest
{
    private static final String T = "cmddisplay";
    /**
     * Example: for operator A this gives AT + "A", that is node|engine|default.cmddisplayA,
     * matching the Node Name, Engine and Operator columns joined by select.
     */
    private static final String AT = System.getProperty("com.kabira.platform.node.name") + "|"
            + System.getProperty("com.kabira.platform.engine.name") + "|default." + T;
    /**
     * Shared by setUp, which loads these three, and cleanUp, which removes them.
     */
    private static final List<String> IDS = List.of("name=a version=1", "name=a version=2", "name=b version=1");

    @BeforeAll
    static void setUp() throws Exception
    {
        NodeFixture.start();
        ExampleNode.registerOperator(op("A"), new ArtifactDescriptor(T, "a", "1"), new RecordingNotifier());
        ExampleNode.registerOperator(op("B"), new ArtifactDescriptor(T, "a", "1"), new RecordingNotifier());
        // An empty version registers C for whichever version of a is latest; E below is registered
        // the same way for b.
        ExampleNode.registerOperator(op("C"), new ArtifactDescriptor(T, "a", ""), new RecordingNotifier());
        ExampleNode.registerOperator(op("E"), new ArtifactDescriptor(T, "b", ""), new RecordingNotifier());
        // D gets only a notifier for the type and no artifact registration, which is exactly what
        // filter=operator is expected to list.
        NodeFixture.inTransaction(() -> OperatorArtifactManager.getOperatorArtifactManager(op("D"))
                .registerArtifactNotifier(T, new RecordingNotifier()));
        for (String id : IDS)
        {
            runCompleted("load artifact type=" + T + " " + id + " source=x");
        }
        // Only b/1 is activated; a/1 and a/2 stay loaded but inactive.
        runCompleted("activate artifact type=" + T + " name=b version=1 latest=true");
    }

    @AfterAll
    static void cleanUp() throws Exception
    {
        for (String letter : List.of("A", "B", "C", "D", "E"))
        {
            // Every operator, including D with its notifier only, is unregistered for the type
            // before the artifacts are removed.
            NodeFixture.unregisterOperatorForType(op(letter), T);
        }
        for (String id : IDS)
        {
            NodeFixture.deactivateAndRemove("type=" + T + " " + id);
        }
    }

    @Test
    void loadedFilterNarrowsByTypeNameAndVersion()
    {
        // Unfiltered display lists every artifact loaded on the node, including those from other
        // test classes, so rows are narrowed to the prefix T|.
        Outcome all = runCompleted("display artifact");
        assertEquals(List.of("Type", "Name", "Version", "Encoding", "State", "Latest", "State Change Time",
                "Artifact File"), all.getColumns());
        List<String> mine = select(all, 0, 1, 2).stream().filter(row -> row.startsWith(T + "|")).toList();
        assertEquals(List.of(T + "|a|1", T + "|a|2", T + "|b|1"), mine);
        // filter=loaded gives the same rows as no filter.
        assertEquals(mine, select(runCompleted("display artifact filter=loaded type=" + T), 0, 1, 2));
        // Sorted, the rows are a/1, a/2, b/1: name=a keeps the first two and version=2 only the
        // middle one.
        assertEquals(mine.subList(0, 2), select(runCompleted("display artifact type=" + T + " name=a"), 0, 1, 2));
        assertEquals(mine.subList(1, 2), select(runCompleted("display artifact type=" + T + " name=a version=2"), 0, 1, 2));
        // A version that was never loaded makes the command fail instead of returning an empty
        // table.
        runFailed("display artifact type=" + T + " name=a version=9",
                "Artifact does not exist with type=" + T + ", name=a, and version=9");
    }

    @Test
    void verboseLoadedShowsOneRowPerRegisteredOperatorAndNameOperatorsOnTheLatest()
    {
        // verbose inserts Node Name, Engine and Operator as columns 7 to 9.
        Outcome verbose = runCompleted("display artifact type=" + T + " verbose=true");
        assertEquals(List.of("Type", "Name", "Version", "Encoding", "State", "Latest", "State Change Time",
                "Node Name", "Engine", "Operator", "Artifact File"), verbose.getColumns());
        // a/1 gives one row each for A and B, a/2 has no operator so its three cells are empty,
        // and b/1, the active latest, shows E; C, registered for a's latest, gets no row because
        // no version of a is active.
        assertEquals(List.of("a|1|" + AT + "A", "a|1|" + AT + "B", "a|2|||", "b|1|" + AT + "E"),
                select(verbose, 1, 2, 7, 8, 9));
    }

    @Test
    void requiredFilterListsPendingRegistrationsAndVerboseNamesTheirOperators()
    {
        // C's registration gives a row with an empty version, and A and B together give the single
        // row a/1; no row appears for b, whose latest b/1 is active.
        Outcome required = runCompleted("display artifact filter=required type=" + T);
        assertEquals(List.of(T + "|a|", T + "|a|1"), select(required, 0, 1, 2));

        Outcome verbose = runCompleted("display artifact filter=required verbose=true type=" + T + " name=a");
        // With filter=required, verbose gives only six columns: there are no state, time or file
        // columns.
        assertEquals(List.of("Type", "Name", "Version", "Node Name", "Engine", "Operator"), verbose.getColumns());
        // Sorting puts "a||" last because '1' sorts before '|', giving the order A, B, C.
        assertEquals(List.of("a|1|" + AT + "A", "a|1|" + AT + "B", "a||" + AT + "C"), select(verbose, 1, 2, 3, 4, 5));
    }

    @Test
    void operatorFilterListsOperatorsWithANotifierButNoRegistration()
    {
        Outcome operators = runCompleted("display artifact filter=operator type=" + T);
        // Only D is listed, as node|engine|operator|type.
        assertEquals(List.of(AT + "D|" + T), select(operators, 0, 1, 2, 3));
    }

    @Test
    void eachRejectedParameterCombinationFailsWithItsMessage()
    {
        // The same message is expected whether or not filter=required is given.
        String nameNeedsType = "the name parameter can be specified only if the type parameter is specified";
        runFailed("display artifact name=a", nameNeedsType);
        runFailed("display artifact type=" + T + " version=1",
                "the version parameter can be specified only if both the type and name parameters are specified");
        runFailed("display artifact filter=required name=a", nameNeedsType);
        // version is refused with filter=required even when both type and name are present.
        runFailed("display artifact filter=required type=" + T + " name=a version=1",
                "the version parameter cannot be specified when filter=required");
        runFailed("display artifact filter=operator name=a", "the name parameter cannot be specified when filter=operator");
        runFailed("display artifact filter=operator version=1", "the version parameter cannot be specified when filter=operator");
    }

    private static String op(String letter)
    {
        // For example "A" becomes "default.cmddisplayA".
        return "default." + T + letter;
    }

    /** The chosen columns of each row joined by '|', sorted. */
    private static List<String> select(Outcome outcome, int... columns)
    {
        // Example: columns 0, 1, 2 of the a/1 row give "cmddisplay|a|1"; the joined rows are then
        // sorted as strings.
        return outcome.getRows().stream().map(row -> Arrays.stream(columns).mapToObj(row::get)
                .collect(Collectors.joining("|"))).sorted().toList();
    }
}

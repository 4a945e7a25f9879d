/*
 * Keeps one shared managed record per node name, found through the unique ByName key on the name
 * field. Lookups build a key query on that key without taking a lock; getOrCreate adds a record
 * when none matches, and getAll reads every record in the extent and returns their names sorted.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Key(name = "ByName",fields = "name",unique = true)
@Managed
final class ActiveNode {

    public final String name;
    /**
     * The KeyField annotation ties this argument to the name key field that the ByName queries
     * match on.
     */
    public ActiveNode(@KeyField(fieldName="name") String name)
    {
        this.name = name;
        m_logger.info("Creating ActiveNode instance for node " + name);
    }

    /**
     * Unlike get, this adds a record for the name when none exists, so calling it twice with the
     * same name still leaves one record.
     */
    public static ActiveNode getOrCreate(String name)
    {
        KeyManager<ActiveNode> keyManager = new KeyManager<ActiveNode>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class,"ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    public static ActiveNode get(String name)
    {
        KeyManager<ActiveNode> keyManager = new KeyManager<ActiveNode>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class,"ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.NOLOCK);
    }

    public static String[] getAll()
    {
        ArrayList<String> nodeList = new ArrayList<String>();
        for (ActiveNode active : ManagedObject.extent(ActiveNode.class))
        {
            nodeList.add(active.name);
        }
        String[] nodes = nodeList.toArray(new String[0]);
        // Sorting makes the result independent of extent order; records for node2 and node1 come
        // back as [node1, node2].
        Arrays.sort(nodes);
        return nodes;
    }

    private static final Logger m_logger = LoggerFactory.getLogger(ActiveNode.class);
}

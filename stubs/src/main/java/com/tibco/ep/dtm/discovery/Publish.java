/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.tibco.ep.dtm.discovery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes service discovery records and node properties. On one node they are kept in memory,
 * shared by all instances, and each change is logged.
 */
public class Publish
{
    private static final Logger m_logger = LoggerFactory.getLogger(Publish.class);

    /**
     * Service name to its record. Guarded by itself.
     */
    private static final Map<String, ServiceRecord> s_services = new LinkedHashMap<>();

    /**
     * Node name to its properties. Guarded by s_services.
     */
    private static final Map<String, Map<String, String>> s_nodeProperties = new LinkedHashMap<>();

    public Publish()
    {
    }

    /**
     * Adds a service record, replacing one of the same name.
     *
     * @param serviceName the service name
     * @param serviceType the service type
     * @param address the service address, if any
     * @param properties the service properties, if any
     * @throws DiscoveryException if the name or type is missing
     */
    public void add(String serviceName, String serviceType, Optional<?> address,
            Optional<? extends Map<String, String>> properties) throws DiscoveryException
    {
        Map<String, String> copy = new LinkedHashMap<>();
        if (properties != null && properties.isPresent())
        {
            copy.putAll(properties.get());
        }
        ServiceRecord record = new ServiceRecord(serviceType,
                address == null ? Optional.empty() : address.map(a -> (Object) a), Collections.unmodifiableMap(copy));
        ServiceRecord old;
        synchronized (s_services)
        {
            old = s_services.put(serviceName, record);
        }
        m_logger.info("Service {} {}: {}", serviceName, old == null ? "added" : "replaced", record);
    }

    /**
     * Sets a property of a node.
     *
     * @param nodeName the node name
     * @param propertyName the property name
     * @param value the value
     * @throws DiscoveryException if the node or property name is missing
     */
    public void setProperty(String nodeName, String propertyName, String value) throws DiscoveryException
    {
        synchronized (s_services)
        {
            s_nodeProperties.computeIfAbsent(nodeName, n -> new LinkedHashMap<>()).put(propertyName, value);
        }
        m_logger.info("Node {}: property {} = {}", nodeName, propertyName, value);
    }

    /**
     * Removes a service record.
     *
     * @param serviceName the service name
     * @throws DiscoveryException if there is no record of that name
     */
    public void remove(String serviceName) throws DiscoveryException
    {
        ServiceRecord old;
        synchronized (s_services)
        {
            old = s_services.remove(serviceName);
        }
        if (old == null)
        {
            throw new DiscoveryException("Service " + serviceName + " is not published");
        }
        m_logger.info("Service {} removed", serviceName);
    }

    private static final class ServiceRecord
    {
        private final String m_type;
        private final Optional<Object> m_address;
        private final Map<String, String> m_properties;

        ServiceRecord(String type, Optional<Object> address, Map<String, String> properties)
        {
            m_type = type;
            m_address = address;
            m_properties = properties;
        }

        @Override
        public String toString()
        {
            return "type=" + m_type + (m_address.isPresent() ? " address=" + m_address.get() : "")
                    + " properties=" + m_properties;
        }
    }
}

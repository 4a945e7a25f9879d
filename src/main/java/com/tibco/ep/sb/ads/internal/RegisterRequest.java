package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.annotation.Managed;

/**
 * A managed command request that carries the parameters of an artifact register action. Every
 * field starts null except m_engine.
 */
@Managed
class RegisterRequest extends CommandRequest {
    String  m_operator;
    /**
     * The engine defaults to an empty string, so getEngine and toString give "" until setEngine is
     * called.
     */
    String  m_engine = "";
    String  m_type;
    String  m_name;
    String  m_version;
    ArtifactTarget.RegisterAction m_action;
    
    /**
     * Constructor for internal use only
     * @param commandNode the node where a command is submitted
     * @param commandId the unique identifier for the command
     */
    RegisterRequest(String commandNode, String commandId) {
        // The command node and id are held by CommandRequest and appear in toString.
        super(commandNode, commandId);
    }
    
    /**
     * Get the operator name.
     * 
     * @return the operator name
     */
    String getOperator() {
        return m_operator;
    }
    
    /**
     * Get the engine name
     * 
     * @return the engine name
     */
    String getEngine() {
        return m_engine;
    }
    
    /**
     * Get the type
     *
     * @return the type
     */
    String getType() {
        return m_type;
    }

    /**
     * Get the artifact name.
     *
     * @return the artifact name
     */
    String getName() {
        return m_name;
    }

    /**
     * Get version.
     *
     * @return the artifact version
     */
    String getVersion() {
        return m_version;
    }

    /**
     * Get the action
     *
     * @return the action
     */
    ArtifactTarget.RegisterAction getAction() {
        return m_action;
    }
    
    /**
     * Set the operator name.
     * 
     * @param operator name of the operator
     */
    void setOperator(String operator) {
        m_operator = operator;
    }
    
    /**
     * Set the engine name.
     * 
     * @param engine name of the engine
     */
    void setEngine(String engine) {
        m_engine = engine;
    }
    
    /**
     * Set the type
     *
     * @param type type of the artifact
     */
    void setType(String type) {
        m_type = type;
    }
    
    /**
     * Set the artifact name.
     *
     * @param name name of the artifact
     */
    void setName(String name) {
        m_name = name;
    }

    /**
     * Set the version.
     *
     * @param version version of the artifact
     */
    void setVersion(String version) {
        m_version = version;
    }

    /**
     * Set the action.
     *
     * @param action type of the operation
     */
    void setAction(ArtifactTarget.RegisterAction action) {
        m_action = action;
    }

    @Override
    public String toString() {
        // The output includes the inherited command node and id along with the register fields.
        return "RegisterRequest"
            + "{ m_commandNode=" + m_commandNode
            + ", m_commandId=" + m_commandId
            + ", m_operator=" + m_operator
            + ", m_engine=" + m_engine
            + ", m_type=" + m_type
            + ", m_name=" + m_name
            + ", m_version=" + m_version
            + ", m_action=" + m_action
            + "}";
    }
}

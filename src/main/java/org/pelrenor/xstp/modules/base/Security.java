package org.pelrenor.xstp.modules.base;

import org.pelrenor.xstp.base.Participant;

/**
 * Security Module interface<br>
 * <br>
 * Supported ACL Area descriptions:<br>
 * <br>
 * <ul>
 * <li><b>tcp-transport </b>-> Security is checked when new TCP connections are
 * made to the server<br>
 * The target is <i>ignored</i> for this area listing.</li>
 * <li><b>module-modify </b>-> Security is checked when a module is
 * configured/reconfigured.<br>
 * The target is the name of the module (e.g. script).</li>
 * <li><b>topic-modify </b>-> Security is checked when a Topic is
 * configured/reconfigured/removed.<br>
 * The target is the name of the topic.</li>
 * <li><b>queue-modify </b>-> Security is checked when a Queue is
 * configured/reconfigured/removed.<br>
 * The target is the name of the queue.</li>
 * <li><b>topic-read </b>-> Security is checked when a client tries to read a
 * specific topic.<br>
 * The target is the name of the topic.</li>
 * <li><b>queue-read </b>-> Security is checked when a client tries to read a
 * specific queue.<br>
 * The target is the name of the queue.</li>
 * <li><b>topic-write </b>-> Security is checked when a client tries to write to
 * a specific topic.<br>
 * The target is the name of the topic.</li>
 * <li><b>queue-write </b>-> Security is checked when a client tries to write to
 * a specific queue.<br>
 * The target is the name of the queue.</li>
 * <li><b>temp-topic </b>-> Security is checked when a client tries to
 * create/close a temporary Topic.<br>
 * The target is <i>ignored</i> for this area listing.</li>
 * <li><b>temp-queue </b>-> Security is checked when a client tries to
 * create/close a temporary Queue.<br>
 * The target is <i>ignored</i> for this area listing.</li>
 * <li><b>durable </b>-> Security is checked when a client tries to ACK a
 * durable Queue.<br>
 * The target is the name of the queue.</li>
 * <li><b>director-monitor </b>-> Security is checked when a client tries to
 * read a particular thread of the Director.<br>
 * The target is the name of the e.g. Sessions, Connections, etc.</li>
 * <li><b>security </b>-> Security is checked when a client tries to get/list
 * users or get the area descriptions.<br>
 * The target is <i>ignored</i> for this area listing.</li>
 * </ul>
 * <br>
 * NOTE: All ACL checks are processed in case-insensitive mode.
 * 
 */
public interface Security extends Participant {
    /**
     * All ACL type listing
     */
    public static final int ACL_UNKNOWN = 0;

    /**
     * Each constant is the index of its name in ACL_AREAS; for example ACL_TOPIC_READ is 5 and
     * ACL_AREAS[5] is "topic-read".
     */
    public static final int ACL_TCP_TRANSPORT = 1;

    public static final int ACL_MODULE_MOD = 2;

    public static final int ACL_TOPIC_MOD = 3;

    public static final int ACL_QUEUE_MOD = 4;

    public static final int ACL_TOPIC_READ = 5;

    public static final int ACL_QUEUE_READ = 6;

    public static final int ACL_TOPIC_WRITE = 7;

    public static final int ACL_QUEUE_WRITE = 8;

    public static final int ACL_TEMP_TOPIC = 9;

    public static final int ACL_TEMP_QUEUE = 10;

    public static final int ACL_DURABLE = 11;

    public static final int ACL_DIRECTOR_MON = 12;

    /**
     * The highest area index; NUM_ACL_AREAS is one more than this.
     */
    public static final int ACL_SECURITY = 13;

    /**
     * number of defined ACL areas
     */
    public static final int NUM_ACL_AREAS = 14;

    /**
     * ACL category names
     */
    public static final String[] ACL_AREAS = { "unknown", "tcp-transport", "module-modify", "topic-modify",
	    "queue-modify", "topic-read", "queue-read", "topic-write", "queue-write", "temp-topic",
	    "temp-queue", "durable", "director-monitor", "security" };

    /**
     * checks for the existance of the specified user<br>
     * <br>
     * NOTE: User lookups are done case-insensitive
     * 
     * @param user user name to look for
     * 
     * @return true if user exists, otherwise false
     */
    public boolean userExists(String user);

    /**
     * returns the ACL category ID that corresponds to the ACL names listed in
     * Security.ACL_AREAS<br>
     * <br>
     * Note: The passed name is treated case-insensitive
     * 
     * @param aclName name of the ACL category to get the ID of
     * 
     * @return the category area on success, <code>ACL_UNKNOWN</code> of does
     * not exist
     */
    public int getArea(String aclName);

    /**
     * checks if ACL passes for the specified user<br>
     * <br>
     * Note: Performs case-insensitive username lookups<br>
     * 
     * @param user user name to look up
     * @param area ACL category from constants
     * 
     * @return true if ACL passes, otherwise false
     */
    public boolean checkACL(String user, int area);

    /**
     * checks if ACL passes for the specified user and target<br>
     * <br>
     * Note: Performs case-insensitive username lookups and case-insensitive ACL
     * target checks<br>
     * 
     * @param user user name to look up
     * @param area ACL category from constants
     * @param target name of the ACL target for the category
     * 
     * @return true if ACL passes, otherwise false
     */
    public boolean checkACL(String user, int area, String target);
}

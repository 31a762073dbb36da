/*
 * Stand-in for the utility library's JdbcConnectionPoolFactory, which no registry serves:
 * one pool per name, set up from <name>.url, <name>.user and <name>.password in
 * configuration.properties.
 */
package nl.knowledgeplaza.util.pool;

import java.util.HashMap;
import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.commons.dbcp2.BasicDataSource;

public class JdbcConnectionPoolFactory {

    private static final Map<String, JdbcConnectionPool> iPools = new HashMap<String, JdbcConnectionPool>();

    /**
     * The pool of that name, null where configuration.properties sets up none.
     */
    public static synchronized JdbcConnectionPool getConnectionPool(String pName) {
        JdbcConnectionPool lPool = iPools.get(pName);
        if (lPool == null) {
            ConfigurationProperties lProperties = ConfigurationProperties.get();
            String lUrl = lProperties.get(pName + ".url");
            if (lUrl == null)
                return null;
            BasicDataSource lDataSource = new BasicDataSource();
            lDataSource.setUrl(lUrl);
            lDataSource.setUsername(lProperties.get(pName + ".user"));
            lDataSource.setPassword(lProperties.get(pName + ".password"));
            // the callers commit themselves
            lDataSource.setDefaultAutoCommit(false);
            lPool = new JdbcConnectionPool(lDataSource);
            iPools.put(pName, lPool);
        }
        return lPool;
    }
}

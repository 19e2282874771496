/*
 * Decides which tables to skip when reading by testing each table name against a list of regular
 * expressions. Column and index checks keep the interface defaults, which skip nothing.
 */
package info.dravedor.got.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DatabaseConfigImpl implements DatabaseConfig {
    /**
     * Starts empty, so a config built with the no-argument constructor skips no table.
     */
    private List<String> ignoreReaderRegexs = new ArrayList<>();
    public DatabaseConfigImpl() {
        
    }
    
    public DatabaseConfigImpl(Collection<String> ignoreReaderRegexs) {
        if (ignoreReaderRegexs != null) {
            this.ignoreReaderRegexs.addAll(ignoreReaderRegexs);
        }
    }

    @Override
    public boolean ignoreReader(String tablename) {
        for (String ignoreReaderRegex: ignoreReaderRegexs) {
            // A blank or null name never matches. String.matches needs the whole name to fit, so
            // the regex T_.* skips T_USER, but the regex T_ does not.
            if (StringUtils.isNotBlank(tablename) && tablename.matches(ignoreReaderRegex)) {
                return true;
            }
        }
        return false;
    }
    
    void addIgnoreReaderRegex(String regex) {
        ignoreReaderRegexs.add(regex);
    }

}

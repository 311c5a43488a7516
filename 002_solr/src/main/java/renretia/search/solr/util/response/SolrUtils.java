/*
 * Turns an interval string such as "[10,20)" into a Range: the lower and upper bounds become
 * strings, and the bracket shapes become exclusion flags.
 */
package renretia.search.solr.util.response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.model.values.Range;

public class SolrUtils {

    public static Range parseInterval(String s) {
        Range vr = new Range();
        Matcher m = getIntervalMatcher(s);

        String start = "";
        String from = "";
        String to = "";
        String end = "";

        // If the string does not match, all four parts stay empty. Because group 2 is greedy, the
        // split happens at the last comma, so "[a,b,c]" yields from "a,b" and to "c".
        if (m.matches()) {
            start = m.group(1);
            from = m.group(2);
            to = m.group(3);
            end = m.group(4);
        }

        // A "*" marks an open bound and is stored as an empty string, so "[*,5]" gives from "" and
        // to "5".
        if (from.equals("*")) {
            vr.setFrom("");
        } else {
            vr.setFrom(from);
        }

        if (to.equals("*")){
            vr.setTo("");
        }else{
            vr.setTo(to);
        }

        // A flag is set only for a single bracket character. With no match, or with a doubled
        // bracket such as "[[", neither branch runs and the Range keeps its default.
        if (start.equals("[")) {
            vr.setFromExcluded(false);
        } else if (start.equals("(")) {
            vr.setFromExcluded(true);
        }

        if (end.equals("]")) {
            vr.setToExcluded(false);
        } else if (end.equals(")")) {
            vr.setToExcluded(true);
        }

        return vr;
    }

    // Matches intervals such as "[a,b]" or "(a,b)": opening bracket, lower bound, upper bound, closing bracket
    private static Matcher getIntervalMatcher(String key) {
        Pattern p = Pattern.compile("([\\[(]+)(.+),(.+)([)\\]]+)");
        return p.matcher(key);
    }

}

/*
 * Keeps a fixed, process-wide table that maps a publisher key to a set of category ids held as
 * strings. A static initializer fills the table once, when the class is first loaded, with a
 * single entry under "weatherchannel". Callers read the table through
 * excludedCategoriesbyPublisher, which returns the shared map itself, so every caller sees the
 * same instance. A separate main method turns a space-separated id list into Java statements of
 * the form used in the initializer and prints them.
 */
package com.dalvevel.commons.feed.citysearch.search.budget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state and can't be instantiated, so all access goes through the static
 * accessor.
 */
public class ExcludedCategories {

	/**
	 * Private so that no instances exist; the map lives in a static field and is shared by the
	 * whole JVM.
	 */
	private ExcludedCategories(){
		
	}
	
	/**
	 * Keys are exact, case-sensitive publisher strings, and values are sets of category ids kept
	 * as decimal text. A lookup must match that text exactly: "66" is in the set, but "066" and "
	 * 66" are not. HashMap.get on any key not listed returns null, not an empty set, so callers
	 * must handle null for other publishers.
	 */
	private static Map<String,Set<String>> excluded = new HashMap<String,Set<String>>();
	
	
	static{
		// This one set is built once, during class initialisation, and is the only value put in
		// the map. Adding an id a second time would change nothing, since a HashSet keeps one copy
		// of each element.
		Set<String> catids = new HashSet<String>();
		catids.add("66");
		catids.add("67");
		catids.add("68");
		catids.add("69");
		catids.add("106");
		catids.add("126");
		catids.add("127");
		catids.add("128");
		catids.add("129");
		catids.add("130");
		catids.add("131");
		catids.add("164");
		catids.add("165");
		catids.add("166");
		catids.add("167");
		catids.add("169");
		catids.add("203");
		catids.add("245");
		catids.add("246");
		catids.add("249");
		catids.add("251");
		catids.add("523");
		catids.add("524");
		catids.add("525");
		catids.add("526");
		catids.add("615");
		catids.add("616");
		catids.add("618");
		catids.add("621");
		catids.add("622");
		catids.add("1046");
		catids.add("1047");
		catids.add("1094");
		catids.add("1684");
		catids.add("1686");
		catids.add("1687");
		catids.add("1688");
		catids.add("1689");
		catids.add("1690");
		catids.add("1692");
		catids.add("1693");
		catids.add("1694");
		catids.add("1695");
		catids.add("1696");
		catids.add("1697");
		catids.add("1698");
		catids.add("1699");
		catids.add("1700");
		catids.add("1701");
		catids.add("1702");
		catids.add("1703");
		catids.add("1704");
		catids.add("1720");
		catids.add("1721");
		catids.add("1722");
		catids.add("1737");
		catids.add("1781");
		catids.add("1782");
		catids.add("1790");
		catids.add("1791");
		catids.add("1792");
		catids.add("1793");
		catids.add("1794");
		catids.add("1796");
		catids.add("1797");
		catids.add("1798");
		catids.add("1799");
		catids.add("1800");
		catids.add("1801");
		catids.add("1802");
		catids.add("1803");
		catids.add("1804");
		catids.add("1805");
		catids.add("1806");
		catids.add("1807");
		catids.add("1808");
		catids.add("1868");
		catids.add("1931");
		catids.add("2307");
		catids.add("2308");
		catids.add("2310");
		catids.add("2317");
		catids.add("3285");
		catids.add("3286");
		catids.add("3482");
		catids.add("3583");
		catids.add("3800");
		catids.add("3801");
		catids.add("3802");
		catids.add("3804");
		catids.add("3805");
		catids.add("3806");
		catids.add("3807");
		catids.add("3809");
		catids.add("3810");
		catids.add("3811");
		catids.add("3813");
		catids.add("3814");
		catids.add("3815");
		catids.add("3817");
		catids.add("3818");
		catids.add("3819");
		catids.add("3822");
		catids.add("3823");
		catids.add("3825");
		catids.add("3826");
		catids.add("3830");
		catids.add("3831");
		catids.add("3833");
		catids.add("3836");
		catids.add("3839");
		catids.add("3843");
		catids.add("3844");
		catids.add("3846");
		catids.add("3849");
		catids.add("3854");
		catids.add("3856");
		catids.add("3991");
		catids.add("4000");
		catids.add("4001");
		catids.add("4002");
		catids.add("4003");
		catids.add("4004");
		catids.add("4022");
		catids.add("4023");
		catids.add("4121");
		catids.add("4122");
		catids.add("4123");
		catids.add("5693");
		catids.add("5702");
		catids.add("5705");
		catids.add("6035");
		catids.add("6070");
		catids.add("6220");
		catids.add("6221");
		catids.add("6222");
		catids.add("6223");
		catids.add("6224");
		catids.add("6226");
		catids.add("6228");
		catids.add("10012");
		catids.add("10013");
		catids.add("10014");
		catids.add("10015");
		catids.add("10017");
		catids.add("10018");
		catids.add("10019");
		catids.add("10020");
		catids.add("10021");
		catids.add("10022");
		catids.add("10023");
		catids.add("10024");
		catids.add("10025");
		catids.add("10026");
		catids.add("10027");
		catids.add("10028");
		catids.add("10030");
		catids.add("10031");
		catids.add("10032");
		catids.add("10033");
		catids.add("10034");
		catids.add("10035");
		catids.add("10037");
		catids.add("10038");
		catids.add("10039");
		catids.add("10040");
		catids.add("10041");
		catids.add("10042");
		catids.add("10043");
		catids.add("10044");
		catids.add("10045");
		catids.add("10046");
		catids.add("10048");
		catids.add("10049");
		catids.add("10050");
		catids.add("10051");
		catids.add("10052");
		catids.add("10053");
		catids.add("10054");
		catids.add("10055");
		catids.add("10056");
		catids.add("10057");
		catids.add("10059");
		catids.add("10060");
		catids.add("10061");
		catids.add("10062");
		catids.add("10063");
		catids.add("10067");
		catids.add("10068");
		catids.add("10069");
		catids.add("10071");
		catids.add("10072");
		catids.add("10073");
		catids.add("10074");
		catids.add("10075");
		catids.add("10076");
		catids.add("10078");
		catids.add("10079");
		catids.add("10080");
		catids.add("10081");
		catids.add("10082");
		catids.add("10083");
		catids.add("10084");
		catids.add("10085");
		catids.add("10086");
		catids.add("10087");
		catids.add("10088");
		catids.add("10089");
		catids.add("10090");
		catids.add("10091");
		catids.add("10092");
		catids.add("10094");
		catids.add("10095");
		catids.add("10096");
		catids.add("10097");
		catids.add("10098");
		catids.add("10099");
		catids.add("10100");
		catids.add("10101");
		catids.add("10102");
		catids.add("10103");
		catids.add("10104");
		catids.add("10113");
		catids.add("10116");
		catids.add("10118");
		catids.add("10119");
		catids.add("10127");
		catids.add("10128");
		catids.add("10129");
		catids.add("10130");
		catids.add("10131");
		catids.add("10132");
		catids.add("10133");
		catids.add("10135");
		catids.add("10136");
		catids.add("10137");
		catids.add("10138");
		catids.add("10139");
		catids.add("10140");
		catids.add("10141");
		catids.add("10142");
		catids.add("10143");
		catids.add("10144");
		catids.add("10145");
		catids.add("10146");
		catids.add("10147");
		catids.add("10148");
		catids.add("10150");
		catids.add("10151");
		catids.add("10152");
		catids.add("10153");
		catids.add("10154");
		catids.add("10155");
		catids.add("10156");
		catids.add("10158");
		catids.add("10159");
		catids.add("10160");
		catids.add("10162");
		catids.add("10163");
		catids.add("10164");
		catids.add("11065");
		catids.add("11069");
		catids.add("11070");
		catids.add("11085");
		catids.add("11086");
		catids.add("11090");
		catids.add("11095");
		catids.add("11099");
		catids.add("11100");
		catids.add("11102");
		catids.add("11106");
		catids.add("11117");
		catids.add("11178");
		catids.add("11180");
		catids.add("11181");
		catids.add("11182");
		catids.add("11183");
		catids.add("11184");
		catids.add("11236");
		catids.add("11328");
		catids.add("11436");
		catids.add("11818");
		catids.add("12081");
		catids.add("12798");
		catids.add("12829");
		catids.add("13010");
		catids.add("13660");
		catids.add("13780");
		catids.add("13790");
		catids.add("13800");
		catids.add("13810");
		catids.add("13820");
		catids.add("13860");
		catids.add("13870");
		catids.add("13880");
		catids.add("13890");
		catids.add("13900");
		catids.add("13910");
		catids.add("15020");
		catids.add("16980");
		
		// The set is stored as is, without a copy. Anything added to or removed from it through
		// the returned map is seen by every later caller in the same JVM.
		excluded.put("weatherchannel", catids);
		
	}
	
	 /**
	  * Returns the live map rather than a copy, so edits made by a caller change what all other
	  * callers see.
	  */
	 public static Map<String,Set<String>> excludedCategoriesbyPublisher(){
		 // The field is set by its initializer before any call can reach here. If it is ever null,
		 // a new empty map is stored and returned, and later calls get that same empty map.
		 if(excluded!=null){
			 return excluded;
		 }else{
			excluded = new HashMap<String,Set<String>>();
			return excluded;
		 }
	 }
	
	/**
	 * Builds source text only. It ignores its arguments and neither reads nor changes the excluded
	 * map.
	 */
	public static void main(String[] args) throws Exception{
		String inputStr = "66 67 68 69 106 126 127 128 129 130 131 164 165 166 167 169 203 245 246 249 251 523 524 525 526 615 616 618 621 622 1046 1047 1094 1684 1686 1687 1688 1689 1690 1692 1693 1694 1695 1696 1697 1698 1699 1700 1701 1702 1703 1704 1720 1721 1722 1737 1781 1782 1790 1791 1792 1793 1794 1796 1797 1798 1799 1800 1801 1802 1803 1804 1805 1806 1807 1808 1868 1931 2307 2308 2310 2317 3285 3286 3482 3583 3800 3801 3802 3804 3805 3806 3807 3809 3810 3811 3813 3814 3815 3817 3818 3819 3822 3823 3825 3826 3830 3831 3833 3836 3839 3843 3844 3846 3849 3854 3856 3991 4000 4001 4002 4003 4004 4022 4023 4121 4122 4123 5693 5702 5705 6035 6070 6220 6221 6222 6223 6224 6226 6228 10012 10013 10014 10015 10017 10018 10019 10020 10021 10022 10023 10024 10025 10026 10027 10028 10030 10031 10032 10033 10034 10035 10037 10038 10039 10040 10041 10042 10043 10044 10045 10046 10048 10049 10050 10051 10052 10053 10054 10055 10056 10057 10059 10060 10061 10062 10063 10067 10068 10069 10071 10072 10073 10074 10075 10076 10078 10079 10080 10081 10082 10083 10084 10085 10086 10087 10088 10089 10090 10091 10092 10094 10095 10096 10097 10098 10099 10100 10101 10102 10103 10104 10113 10116 10118 10119 10127 10128 10129 10130 10131 10132 10133 10135 10136 10137 10138 10139 10140 10141 10142 10143 10144 10145 10146 10147 10148 10150 10151 10152 10153 10154 10155 10156 10158 10159 10160 10162 10163 10164 11065 11069 11070 11085 11086 11090 11095 11099 11100 11102 11106 11117 11178 11180 11181 11182 11183 11184 11236 11328 11436 11818 12081 12798 12829 13010 13660 13780 13790 13800 13810 13820 13860 13870 13880 13890 13900 13910 15020 16980";
		// Splitting on one space drops trailing spaces. Two spaces in a row, however, yield an
		// empty token, which would print as catids.add("");
		String[] ids = inputStr.split(" ");
		StringBuffer buffer = new StringBuffer();
		for(String id :ids){
			// The quotes are escaped so that each output line is a complete statement. For
			// example, the token "66" becomes catids.add("66"); followed by a newline.
			buffer.append("catids.add(\""+id+"\");\n");
		}
		
		// println writes the buffer's toString(), meaning every generated line in order.
		System.out.println(buffer);
	}
}

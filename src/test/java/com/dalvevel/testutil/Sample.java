package com.dalvevel.testutil;

import com.dalvevel.commons.feed.citysearch.search.budget.BudgetParser;
import com.dalvevel.commons.feed.citysearch.search.budget.GenericBudgetParser;
import com.dalvevel.commons.feed.citysearch.search.budget.InhouseBudgetParser;
import com.dalvevel.stubs.SampleBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * The sample indexes of stubs/sample, built once per test run into a temporary folder, with the
 * ad indexes the budget parsers write from the sample feed (cs, sp, generic, inhouse).
 */
public class Sample {
	private static String dir;

	public static synchronized String dir() throws Exception {
		if (dir == null) {
			File d = File.createTempFile("sample", "");
			d.delete();
			String s = d.getPath();
			SampleBuilder.build("stubs/sample", s);
			BudgetParser.main(new String[] { s + "/budget.zip", s + "/main", s + "/ads", s + "/cs", "1", "v1" });
			BudgetParser.main(new String[] { s + "/budget.zip", s + "/main", s + "/ads", s + "/sp", "6", "v1" });
			GenericBudgetParser.main(new String[] { s + "/budget.zip", s + "/main", s + "/ads", s + "/generic", "v1" });
			InhouseBudgetParser.main(new String[] { s + "/budget.zip", s + "/main", s + "/ads", s + "/inhouse", "v1" });
			dir = s;
		}
		return dir;
	}

	/**
	 * Points a fixed path of the code at target, unless a real file or folder is there.
	 */
	public static void link(String fixedPath, String target) throws Exception {
		File f = new File(fixedPath);
		if (!f.exists() || Files.isSymbolicLink(f.toPath())) {
			Files.deleteIfExists(f.toPath());
			f.getParentFile().mkdirs();
			Files.createSymbolicLink(f.toPath(), new File(target).getAbsoluteFile().toPath());
		}
	}

	public interface Main {
		void run() throws Exception;
	}

	/**
	 * What a program prints on standard output.
	 */
	public static String out(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}
}

/*
 * Maintains one on-disk Lucene index under the configured search directory through static methods
 * that share a writer, a reader, a cached analyzer and the loaded stop-word list. setAnalyzer must
 * run before doIndex, doOptimize or doCleanup, because they fetch the analyzer through
 * getAnalyzer, which throws until it is set. doIndex replaces entries by deleting documents whose
 * path term matches each item and then adding fresh ones. removeDatabase removes the entries of
 * one database, and doCleanup removes the whole index. canOptimize paces optimization by the time
 * that doOptimize records.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class SearchIndex {
    final static Logger log = Logger.getLogger(SearchIndex.class);
    /**
     * Comma-separated words from stopwords.txt, filled once by loadStopWords; null means not
     * loaded yet or the file is missing or unreadable, so a later analyzer setup tries loading
     * again.
     */
    private static volatile String[] stopWords = null;
    /**
     * Shared analyzer set once by setAnalyzer and handed out by getAnalyzer; getNewAnalyzer builds
     * a separate instance without touching this field.
     */
    private static Analyzer analyzer = null;
    /**
     * Limits the notice that the analyzer ignores stop words to one logging per JVM.
     */
    private static boolean loggedStopWordError = false;
    /**
     * Time of the last doOptimize in milliseconds; starting at -1 makes the elapsed time in
     * canOptimize large enough that the first check passes whenever a timer is set.
     */
    private static long lastOptimizedTime = -1;

    /**
     * The writer and reader fields are reassigned by the indexing methods on each run and closed
     * again by closeIndexer.
     */
    private static IndexWriter writer = null;
    private static IndexReader reader = null;
    
	/**
	 * A configured directory gets a trailing separator if it lacks one, so "/data/search" becomes
	 * "/data/search/"; an empty setting falls back to the system directory.
	 */
	public static String getSearchDir() {
		String dir = PTUtility.getSystemData().getSearchIndexDirectory();
		if (dir.length() > 0) {
			if (!dir.endsWith(PTUtility.File_Separator)) {
				dir += PTUtility.File_Separator;
			}
			return dir;
		} else {
			return PTUtility.getSystemDir();
		}
	}

	public static String getIndexPath() {
		return getSearchDir() + "index";
	}

	public static boolean indexDirExists() {
		File f = new File(getIndexPath());
		return f.exists();
	}
	
	/**
	 * Builds a fresh analyzer on every call and leaves the shared one alone; it is synchronized
	 * like setAnalyzer, so the two never load stop words at the same time.
	 */
	public static synchronized Analyzer getNewAnalyzer() throws InstantiationException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {
		return setupAnalyzer();
	}

	/**
	 * Never creates an analyzer; it throws until setAnalyzer has run once.
	 */
	public static Analyzer getAnalyzer() throws InstantiationException {
		if (analyzer == null) {
			throw new InstantiationException("Analyzer is null; Call setAnalyzer() first.");
		}
		return analyzer;
	}
	
	/**
	 * Builds the shared analyzer only on the first call; later calls keep it even if the
	 * configured analyzer class changes.
	 */
	public static synchronized void setAnalyzer() throws InstantiationException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {
		if (analyzer == null) {
			analyzer = setupAnalyzer();
		}
	}
	
	public static void doOptimize() {
		try {
		    File fn = new File(getIndexPath());
		    //create the indexer
		    writer = new IndexWriter(fn, getAnalyzer(), !fn.exists());
		    writer.optimize();		    
		} catch (Exception e) {
		    log.error("Failed to optimize search index." ,e);
		} finally {
		    if (writer != null) {
		        try {writer.close();} catch (IOException cx) { }
		    }
		    // Recorded even when optimizing fails, so canOptimize waits a full timer period before
		    // it allows the next attempt.
		    lastOptimizedTime = System.currentTimeMillis();
		}
	}
	
	// removes all indexes, working directories
	public static boolean doCleanup( ) {
		File fn = new File(getIndexPath());
		
		// if doesn't exist, it was already cleaned up... return true
		if (!fn.exists()) {
		    return true;
		}
		
		try {
		    // Deletes the entries inside the index directory one at a time and returns false at
		    // the first one that cannot be deleted, leaving the rest in place.
		    String[] fileList = fn.list();
		    for (int i = 0; i < fileList.length; i++) {
		        File f = new File(fn, fileList[i]);
		        if (!f.delete()) {
		            log.error("Failed to remove index file: " + fileList[i]);
		            return false;
		        }
		    }
		    if (!fn.delete()) {
		        // didn't delete the directory
		        log.error("Failed to delete index directory");
		        return false;
		    }

		    // create an empty index writer so the index dir exists for next index
		    writer = new IndexWriter(fn, getAnalyzer(), true);
		    writer.close();
		    
		    return true;
		} catch (Exception e) {
		    log.error(e);
		} finally {
		    if (writer != null) {
		        try {writer.close();} catch (IOException cx) { }
		    }
		}

		// Reached only after an exception was caught and logged.
		return false;
	}
	
	public static int removeDatabase(String dbPath) {
		File fn = new File(getIndexPath());

		// if doesn't exist, it was already cleaned up
		if (!fn.exists()) {
			return 0;
		}
		IndexReader indexReader = null;
		try {
			indexReader = IndexReader.open(fn);
			// Deletes every document whose dbpath term equals the given path as a whole, since
			// SearchItem stores dbpath untokenized, and returns how many went; a missing index or
			// any exception gives 0.
			return indexReader.deleteDocuments(new Term("dbpath", dbPath));
		} catch (Exception e) {
			log.error(e);
		} finally {
			try {
				indexReader.close();
			} catch (Exception e) {
			}
		}
		return 0;
	}
	
	// indexes the list of cvss
	public static void doIndex(SearchItem[] c) throws IOException, FileNotFoundException {		
		File fn = new File(getIndexPath());
		// first, remove the old entries
		if (fn.exists()) {
			try {
				// Deleting by the untokenized path term that SearchItem writes means re-indexing
				// an object replaces its old document instead of adding a second copy; any failure
				// here aborts as an IOException before anything is added.
				reader = IndexReader.open(fn);
				for (int i = 0; i < c.length; i++) {
					reader.deleteDocuments(new Term("path", c[i].getObjectID()));
				}
			} catch (Exception e) {
				log.error(e);
				throw new IOException(e.toString());
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		try {
			// open or create the indexer
			try {
				// create=false opens the existing index; only when that throws an IOException is a
				// new empty index created.
				writer = new IndexWriter(fn, getAnalyzer(), false);
				writer.setSimilarity(new ChangeSimilarity());
			} catch (IOException e) {
				// the index writer couldn't be created, so create a new one
				writer = new IndexWriter(fn, getAnalyzer(), true);
				writer.setSimilarity(new ChangeSimilarity());
			}

			// Buffers up to 100 documents in memory before flushing and merges segments in groups
			// of 100, so a large batch causes fewer disk writes.
			writer.setMergeFactor(100);
			writer.setMaxBufferedDocs(100);

			for (int i = 0; i < c.length; i++) {
				writer.addDocument(c[i].getDoc());
			}
		} catch (Exception e) {
			log.error(e);
			// Any failure, including getAnalyzer throwing, is logged and rethrown as an
			// IOException.
			throw new IOException(e.toString());
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * Instantiates the analyzer class named in the system data. With stop words loaded, it passes
	 * them to a public one-argument constructor whose parameter accepts the array; with none
	 * loaded, or no such constructor, it uses the no-argument constructor.
	 */
	private static Analyzer setupAnalyzer() throws InstantiationException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {
		Class<?> callAnalyzer = null;
		Analyzer analyzer = null;
		Class[] typeParm = new Class[1];
		Constructor[] cons = null;
		boolean stopWordsAssigned = false;
		loadStopWords();
		
		if (stopWords == null) {
			log.info("Unable to load stopword list, using default.");
			return (Analyzer)Class.forName(PTUtility.getSystemData().GetSearchAnalyzer()).newInstance();
		}

		callAnalyzer = Class.forName(PTUtility.getSystemData().GetSearchAnalyzer());
		cons = callAnalyzer.getConstructors();
		//check all constructors to determine if there's one that takes String[]
		outer:
		for(int i = 0; i < cons.length; i++) {
			typeParm = cons[i].getParameterTypes();
			if (typeParm.length == 1) {
				// isInstance tests the loaded array against the parameter type, so a String[],
				// Object[] or Object parameter matches while a Set parameter does not.
				if (typeParm[0].isInstance(stopWords)) {
					Object[] args = new Object[1];
					args[0] = stopWords;
					analyzer = (Analyzer)cons[i].newInstance(args);
					stopWordsAssigned = true;
					break outer;
				}
			}
		}

		// Without a matching constructor the stop words have no effect on this analyzer, and the
		// no-argument constructor is used instead.
		if (!stopWordsAssigned) {
			if (!loggedStopWordError) {
				log.info("The Search Analyzer does not accept stop words.");
				log.info("The stop words specified in stopwords.txt file would not be considered while indexing.");
				loggedStopWordError = true;
			}
			analyzer = (Analyzer)Class.forName(PTUtility.getSystemData().GetSearchAnalyzer()).newInstance();
		}
		
		return analyzer;
	}

	// loads list of stop words
	private static void loadStopWords() {
		/* if stopWords is not null, then the file has already been loaded */
		if (stopWords != null) {
			return;
		}

		// Without stopwords.txt in the etc directory, stopWords stays null and setupAnalyzer uses
		// the analyzer's own defaults.
		String filename = PTUtility.getEtcDir() + "stopwords.txt";
		/* if the stopwords.txt file doesn't exist, return */
		File fn = new File(filename);
		if (!fn.exists()) {
			return;
		}
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			// Decoded with the configured Java charset; a charset name the JVM does not support
			// lands in the UnsupportedEncodingException branch.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), PTUtility.getSystemData().GetJavaStringCharSet()));
			while ((line = br.readLine()) != null) {
				// Lines are joined with nothing between them, so a word needs a comma before a
				// line break: the lines "a,b" and "c" give the tokens a and bc.
				sb.append(line);
			}
		} catch (FileNotFoundException e) {
			log.info("Read file not found: " + filename);
			return;
		} catch (SecurityException e) {
			log.info("Read file security error: " + filename);
			return;
		} catch (UnsupportedEncodingException e) {
		    log.info("Unsupported encoding of stop word list");
			return;
		} catch (IOException e) {
			log.info("Error reading from stop word list file");
			return;
		} catch (Exception e) {
			log.error(e);
			return;
		} finally {
		    if (br != null) 
                try {br.close();} catch (IOException e) {}
		}

		// Splits on commas and trims each word; StringTokenizer skips empty runs between adjacent
		// commas, so "a,,b" gives a and b, while a token of only spaces is kept as an empty
		// string.
		StringTokenizer st = new StringTokenizer(sb.toString(), ",");
		Vector<String> v = new Vector<String>();

		while (st.hasMoreTokens()) {
			v.add(st.nextToken().trim());
		}

		stopWords = new String[v.size()];
		v.copyInto(stopWords);
	}
	
	// closes the indexer and searcher
	public static void closeIndexer() {
		try {
			if (writer != null) {
				writer.close();			    
			}
		} catch (IOException e) {
		}

		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
		}
	}
	
	// returns true if currently ready for an optimizing
	public static boolean canOptimize() {
		// A timer of 0 disables optimization. Otherwise optimization is due once that many
		// milliseconds have passed since the last doOptimize: with a timer of 3600000 and the last
		// run 3600000 ms ago, it returns true.
		long optimizeTimerMs = PTUtility.getSystemData().getSearchOptimizeTimerMs();

		if (optimizeTimerMs == 0) {
			/* optimization disabled, always return false */
			return false;
		} 
		
		long elapsed = System.currentTimeMillis() - lastOptimizedTime;
		if (elapsed >= optimizeTimerMs) {
			return true;
		}
		return false;
	}
	
    /**
     * Reads the search.enable_task_indexing setting, passing true as the default to the settings
     * lookup.
     */
    public static boolean isTaskIndexingEnabled() {
        return ServiceLocator.appSettings().getBoolean("search.enable_task_indexing",
                true);
    }
}

/*
 * Manages the on-disk Lucene index under the configured search directory. It finds the index,
 * builds and caches the analyzer, adds or replaces documents, deletes one database's documents,
 * optimizes the index and wipes it. setAnalyzer must run before doOptimize, doCleanup or doIndex,
 * because each calls getAnalyzer, which throws until the shared analyzer exists. The analyzer
 * class name comes from system data, and setupAnalyzer passes it the stop word list read from
 * stopwords.txt when the class has a suitable constructor. On failure, doIndex rethrows an
 * IOException, doCleanup returns false, removeDatabase returns 0 and doOptimize only logs.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.util.PTUtility;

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

public class SearchIndex 
{
  static final Logger log = Logger.getLogger(SearchIndex.class);
  /**
   * Stop words parsed from stopwords.txt; null until a load succeeds, then kept for the class's
   * lifetime, so later edits to the file are not read.
   */
  private static volatile String []stopWords = null;
  /**
   * Shared analyzer built by setAnalyzer and returned by getAnalyzer; it stays null until
   * setAnalyzer runs.
   */
  private static Analyzer analyzer = null;
  /**
   * Makes the "does not accept stop words" notice log only for the first analyzer built without
   * them.
   */
  private static boolean loggedStopWordError = false;

  public static String getSearchDir()
  {
    String searchDir = PTUtility.getSystemData().getSearchIndexDirectory();
    // An empty setting falls back to the system directory; otherwise a trailing separator is
    // added, e.g. "/data/search" becomes "/data/search/" with "/" as separator, so getIndexPath
    // yields "/data/search/index".
    if(searchDir.length() > 0)
    {
      if (!searchDir.endsWith(PTUtility.File_Separator)) 
      {
        searchDir = searchDir + PTUtility.File_Separator;
      }
    }
    else
    {
      searchDir = PTUtility.getSystemDir();
    }
    return searchDir;
  }
  
  
  public static String getIndexPath()
  {
    return getSearchDir() + "index"; 
  }

  public static boolean indexDirExists() 
  {
    return new File(SearchIndex.getIndexPath()).exists();
  }
  
  /**
   * Builds a fresh analyzer on every call and leaves the cached one untouched.
   */
  public static synchronized Analyzer getNewAnalyzer() throws InstantiationException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {
    return setupAnalyzer();
  }
  
  public static Analyzer getAnalyzer() throws InstantiationException
  {
    try {
      // Precondition: setAnalyzer has run; otherwise the exception goes to the caller.
      if(analyzer == null)
      {
        throw new InstantiationException("Analyzer is null; Call setAnalyzer() first.");
      }
    }
    catch (InstantiationException ie) {
      throw ie;      
    }
    return analyzer;
  }
  
  public static synchronized void setAnalyzer() throws InstantiationException, ClassNotFoundException,
          IllegalAccessException, InvocationTargetException
  {
    // Builds the analyzer only once; later calls keep the existing instance.
    if(analyzer == null)
    {
      analyzer = setupAnalyzer();
    }
  }

  public static void doOptimize() 
  {
    IndexWriter writer = null;
    try
    {
      File indexFile = new File(SearchIndex.getIndexPath());
      // The create flag is true only when no index directory exists, so an existing index is
      // opened rather than replaced.
      writer = new IndexWriter(indexFile, getAnalyzer(), !indexFile.exists());
      writer.optimize();
    }
    catch(Exception e)
    {
      // Failures are only logged; the caller gets no signal.
      log.error("Failed to optimize search index.",e);
    }
    finally 
    {
      if(writer != null)
      {
        try
        {
          writer.close();
        }
        catch (IOException ioe)
        {
          // Do nothing; this is ok
        }
      }
    }
    return;
  }
  
  public static boolean doCleanup() 
  {
    File indexFile = new File(SearchIndex.getIndexPath());
    if(!indexFile.exists())
    {
      // With no index there is nothing to wipe, so this counts as success.
      return true;
    }
    try
    {
      String[] indexContents = indexFile.list();
      // Each entry is deleted directly; one that cannot be deleted, such as a non-empty
      // subdirectory, ends the wipe with false and the index partly removed.
      for(int i = 0; i < indexContents.length; i++)
      {
        File current = new File(indexFile, indexContents[i]);
        if(!current.delete())
        {
      	  log.error("Failed to remove index file: " + indexContents[i]);
          return false;
        }
      }
      if(!indexFile.delete())
      {
    	log.error("Failed to delete index directory");
        return false;
      }
      // Recreates an empty index in the same place so later readers and writers find a valid one;
      // this needs the analyzer set, and any failure returns false through the catch.
      IndexWriter writer = new IndexWriter(indexFile, getAnalyzer(), true);
      writer.close();
      return true;
    }
    catch(Exception e)
    {
      log.error(e);
      return false;
    }
  }

  
  /**deletes all Documents(CRs and tasks) associated with a database 
   * whose path is same as dbPath parameter in the search index
   * @param dbPath The path of the database for which the Documents need to be removed
   * @return 0 when some error occurs, or when the index doesn't exist
   * 			Number of deleted docs when the delete is successful
   */
  public static int removeDatabase(String dbPath)
  {
    int deleteCount = 0;
    
    File indexFile = new File(SearchIndex.getIndexPath());
    if(!indexFile.exists())
    {
    	return 0;
    }
    IndexReader indexReader = null;
    try
    {
    	indexReader = IndexReader.open(indexFile);
    	// Matches the exact dbpath value, which SearchItem stores untokenized; the result is the
    	// number of documents deleted.
    	deleteCount = indexReader.deleteDocuments(new Term("dbpath", dbPath));
    }
    catch(Exception e)
    {
      // After an error deleteCount stays 0, the same as when nothing matched.
      log.error(e);
    }
    finally
    {
    	if(indexReader != null)
    	{
    		try
			{
				indexReader.close();
			}
			catch (Exception e)
			{
				//nothing can be done here
			}  
    	}
    }
    return deleteCount;
  }

  public static void doIndex(SearchItem[] items) throws IOException, FileNotFoundException
  {
    File indexFile = new File(SearchIndex.getIndexPath());
    // Removing each item's old document by its untokenized path term before adding the new one
    // keeps one document per object ID; with no index yet there is nothing to remove.
    if(indexFile.exists())
    {
    	IndexReader indexReader = null;
    	//delete the documents corresponding to the ids in the items
    	//before adding the updated documents.
      try
      {
        indexReader = IndexReader.open(indexFile);
        for (int i=0; i < items.length; i++)
        {
          indexReader.deleteDocuments(new Term("path",items[i].getObjectID()));
        }
      }
      catch(Exception e)
      {
        log.error(e);
        throw new IOException(e.toString());
      }
      finally
      {
      	if(indexReader != null)
      	{
      		indexReader.close();
      	}
      }
    }
    IndexWriter writer = null;

    try 
    {
      try 
      {
        // Opens the index in append mode; on an IOException, e.g. when no index exists yet, it
        // retries in create mode.
        writer = new IndexWriter(indexFile, getAnalyzer(),false);
        writer.setSimilarity(new ChangeSimilarity());
      } 
      catch (IOException e) 
      {
        writer = new IndexWriter(indexFile, getAnalyzer(),true);
        writer.setSimilarity(new ChangeSimilarity());
      }
      // Buffers up to 100 documents in memory and merges segments 100 at a time, giving fewer
      // merges during bulk indexing at the cost of memory and open files.
      writer.setMergeFactor(100);
      writer.setMaxBufferedDocs(100);
      for (int i=0; i < items.length; i++) 
      {
        // getDoc adds the combined all-values field, so each item is passed here only once.
        writer.addDocument(items[i].getDoc());
      }
    } 
    catch(Exception e)
    {
      log.error(e);
      throw new IOException(e.toString());
    }
    finally 
    {
      if(writer != null)
      {
        writer.close();
      }
    }
  }

  private static Analyzer setupAnalyzer() throws InstantiationException, ClassNotFoundException,
          IllegalAccessException, InvocationTargetException
  {
    Analyzer analyzer = null;
    
    loadStopWords();
    
    //Set analyzer to default
    if (stopWords == null) 
    {
      log.info("Unable to load stopword list, using default.");
      // Without stop words, the analyzer class must have a public no-argument constructor.
      analyzer = (Analyzer) Class.forName(PTUtility.getSystemData().GetSearchAnalyzer()).newInstance();
    } 
    else
    {
      Constructor[] cons = Class.forName(PTUtility.getSystemData().GetSearchAnalyzer()).getConstructors();
      boolean foundStopWordsAnalyzer = false;
      for (int i = 0; i < cons.length; i++)
      { 
        Class[] args = cons[i].getParameterTypes();
        // Takes the first public constructor with one parameter whose type accepts a String array,
        // e.g. String[] or Object.
        if (args.length == 1 && args[0].isInstance(SearchIndex.stopWords))
        {
          analyzer = (Analyzer) cons[i].newInstance(new Object[] {SearchIndex.stopWords});
          foundStopWordsAnalyzer = true;
          break;
        }   
      }
      if(!foundStopWordsAnalyzer)
      {
        if(!loggedStopWordError)
        {
          log.info("The Search Analyzer does not accept stop words.");
          log.info("The stop words specified in stopwords.txt file would not be considered while indexing.");
          loggedStopWordError = true;
        }
        analyzer = (Analyzer) Class.forName(PTUtility.getSystemData().GetSearchAnalyzer()).newInstance();
      }
    }
    
    return analyzer;
  }
    
  private static void loadStopWords() 
  {  
    if (stopWords != null) {
      return;
    }
    
    String stopWordsFileName = PTUtility.getEtcDir() + "stopwords.txt";
    
    if (!(new File(stopWordsFileName).exists())) {
      return;
    }
    
	BufferedReader fileReader = null;
	StringBuilder contents = new StringBuilder();
	String line = null;
	
	String str = null;
    
    try {
      fileReader = new BufferedReader(new InputStreamReader(
          new FileInputStream(stopWordsFileName), PTUtility.getSystemData()
              .GetJavaStringCharSet()));
      // Lines are joined with nothing between them, so only commas separate words.
      while ((line = fileReader.readLine()) != null) 
      {
        contents.append(line);
      }

    } 
    catch (FileNotFoundException fne) {
      // Each failed read leaves stopWords null, so setupAnalyzer falls back to the no-argument
      // constructor.
      log.info("Read file not found: " + stopWordsFileName);
      return;
    }
    catch (SecurityException se) {
      log.info("Read file security error: " + stopWordsFileName);
      return;
    }
    catch (UnsupportedEncodingException uce) {
      log.info("Unsupported encoding of stop word list");
      return;
    }
    catch (IOException ioe)
    {
      //error reading from the file
      log.info("Error reading from stop word list file");
      return;
    }
    catch (Exception e) 
    {
      log.error(e);
      return;
    }
    finally
    {
      try
      {
        if(fileReader!=null)
          fileReader.close();
      }
      catch(IOException e)
      {
        
      }
    }
     
    // Each comma-separated token is trimmed, e.g. "a, the,an" gives [a, the, an]; an empty file
    // gives an empty but non-null array, so setupAnalyzer still takes the stop-word path.
    StringTokenizer st = new StringTokenizer(contents.toString(), ",");
    Vector  stopStooVector = new Vector();
    while (st.hasMoreTokens()) {
      str = st.nextToken().trim();
      
      stopStooVector.add(str);
    }
    
    stopWords = new String[stopStooVector.size() ];
    stopStooVector.copyInto(stopWords);
    
  }
}

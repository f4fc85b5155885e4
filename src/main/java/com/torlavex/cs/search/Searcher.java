/*
 * Runs a full-text search over a shared Lucene index and turns the hits into sorted problem and
 * task result lists for one user. One static IndexSearcher is shared by all instances and guarded
 * by a read/write lock. Construction reopens it under the write lock when its reader is no longer
 * current, and searches run under the read lock. doSearch must come before
 * sortAndCreateSearchResults, because it fills the per-instance docs array that the sort step
 * reads; along the way it lowercases the query, filters by record type, read security and
 * database, then drops hits that group security hides. A shutdown hook closes the shared searcher
 * when the JVM exits.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.queryParser.TokenMgrError;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryFilter;
import org.apache.lucene.search.TermQuery;

public class Searcher {
	static final Logger log = Logger.getLogger(Searcher.class);
	
	/**
	 * Shared by every instance; it is replaced only in updateSearcherIfRequired and closed only by
	 * the shutdown hook.
	 */
	private static IndexSearcher searcher = null;
	private static MyShutdownHook shutdownHook = null;
	
	/**
	 * The write lock is held while the searcher is swapped or closed, and the read lock while it
	 * is searched, so a search never runs against a searcher that is being closed.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	/**
	 * Hits kept by the last doSearch, after group security has removed the unreadable ones;
	 * sortAndCreateSearchResults walks this array.
	 */
	private Document[] docs;
	private UserInfo userInfo;
	
	/**
	 * Every comparison returns false, even an instance compared with itself.
	 */
	@Override
	public boolean equals(Object obj) {
		return false;
	}
	
	@Override
	public int hashCode() {
		return 0;
	}
	
	/**
	 * synchronized stops two callers from both deciding to reopen, and the write lock waits for
	 * searches in progress. If isCurrent throws, the error is logged and the searcher is reopened
	 * anyway. Errors from close are ignored so that the reopen still happens.
	 */
	private static synchronized void updateSearcherIfRequired() {
		lock.writeLock().lock();
		try {
			try {
				if (searcher != null &&
					searcher.getIndexReader().isCurrent()) {
					return;
				}
			}
			catch (IOException ioe) {
				log.info("Failed to determine if search indexer was current.",
						ioe);
			}
			if (searcher != null) {
				try {
					searcher.close();
				}
				catch (IOException ioe) {
					// Ignore errors when closing.
				}
			}
			try {
				searcher = new IndexSearcher(SearchIndex.getIndexPath());
				searcher.setSimilarity(new ChangeSimilarity());
			}
			catch (IOException e) {
				throw new SearchFailedException(
						PTUtility.getSystemData().getResourceString("java0001"),
						e);
			}
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	
	/**
	 * The null check on the static field keeps repeated constructions from registering more hooks.
	 */
	private static void createShutdownHook() {
		if (shutdownHook == null) {
			shutdownHook = new MyShutdownHook();
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}
	
	
	public Searcher(UserInfo userInfo) {
		this.userInfo = userInfo;
		// The searcher is brought up to date before any search on this instance can use it.
		updateSearcherIfRequired();
		createShutdownHook();
	}

	
	/**
	 * Splits the names on ";" and keeps only databases the user is logged in to, in the order
	 * given; duplicates stay. If the first entry is "all", the local databases are expanded
	 * instead. When the user is logged in to every non-null one, the list collapses back to the
	 * single entry "all". For example, with local A and B and logins to both, the result is
	 * ["all"]; with a login to A only, it is ["A"]. The result can be empty.
	 */
	public List<String> examineSearchDatabases(String db_names) {
		List<String> filteredDb_list = new ArrayList<String>();
		// This is all of the databases that the user is logged in to.
		List<String> rawDb_list = userInfo.getLoginDatabases();
		boolean allAreValid = true;
		
		String[] databases = PTUtility.parseValuesMultiDelim(db_names, ";");
		
		// Only the first entry is tested, so any names after "all" are ignored.
		if (databases[0].equals("all")) {
			// Since terminology is confusing...
			// The following list is a list of all databases.
			List<String> allDatabaseNames =
				ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
			// Now we handle the 'all' cases. We need to remove any DBs that
			// the user isn't logged in to.
			for (String db : allDatabaseNames) {
				// Null names are skipped and do not stop the collapse to "all".
				if (db == null) {
					continue;
				}
				else if (rawDb_list.contains(db)) {
					filteredDb_list.add(db);
				}
				else {
					allAreValid = false;
				}
			}
			if (allAreValid) {
				filteredDb_list.clear();
				filteredDb_list.add("all");
			}
		}
		else {
			for (String db : databases) {
				if (rawDb_list.contains(db)) {
					filteredDb_list.add(db);
				}
			}
		}
		return filteredDb_list;
	}
	
	
	/**
	 * Each failure path throws, so on a normal return docs holds at least one readable hit.
	 */
	public void doSearch(String queryString, String cvtype, String filtered_db_names) {
		if (!SearchIndex.indexDirExists()) {
			throw new SearchFailedException(
					PTUtility.getSystemData().getResourceString("java0001"));
		}
		queryString = fixSearchQuery(queryString);
		try {
			docs = getSearchResults(filtered_db_names, cvtype, queryString);
		}
		catch (TokenMgrError e) {
			throw new SearchFailedException(
					PTUtility.getSystemData().getResourceString("java0548"));
		}
		if (docs != null) {
			docs = enforceGroupSecurity(cvtype);
		}
		// Special case of not getting _any_ search results.
		if (docs == null) {
			SearchIndexerThread indexThread =
				PTUtility.getSessionTable().getSearchMgr();
			if (indexThread != null) {
				SearchIndexInformation indexInfo = indexThread.getSearchIndexInformation();
				if (indexInfo.getLastIndexCompleteTime() == 0) {
					int done = 0;
					Map<String, SearchDatabaseInfo> indexInfoMap = indexInfo.getAllDatabaseInfos();
					Set<String> keySet = indexInfoMap.keySet();
					for (String db_name : keySet) {
						SearchDatabaseInfo s = indexInfoMap.get(db_name);
						if (s.getIndexCompleteTime() != 0) {
							done = done + 1;
						}
					}
					throw new SearchFailedException(
							PTUtility.getSystemData().getResourceString(
									"searchNoMatchesIndexing",
									done,
									ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames().size()));
				}
			}
			throw new SearchFailedException(
					PTUtility.getSystemData().getResourceString("java0004"));
		}
	}
	
	/**
	 * Hits whose cvtype is "problem" in any case go to the problem list and all others to the task
	 * list. With no sort key a list keeps Lucene's score order, and the descending flag simply
	 * reverses it. Reversing after a stable sort also reverses the order of hits with equal keys.
	 */
	public SearchResults sortAndCreateSearchResults(String crSort, boolean crDescending, String taskSort, boolean taskDescending) {
		
		// The delimiter and id are read once per call from the user's token and passed to every
		// addsortAttribute call.
		final String dcmDelimiter = DbUtils.GetDCMDelimiter(userInfo.getToken());
		final String dcmID = DbUtils.GetDCM_dbid(userInfo.getToken());
		List<Document> crList = new ArrayList<Document>();
		List<Document> taskList = new ArrayList<Document>();
		
		for (Document doc : docs) {
			if (doc.get("cvtype").equalsIgnoreCase("problem")) {
				if ((crSort != null) && (crSort.length() > 0)) {
					// Add sort field to document.
					addsortAttribute(doc, crSort, dcmDelimiter, dcmID);
				}
				crList.add(doc);
			} else {
				if ((taskSort != null) && (taskSort.length() > 0)) {
					// Add sort field to document.
					addsortAttribute(doc, taskSort, dcmDelimiter, dcmID);
				}
				taskList.add(doc);
			}
		}
		
		// Hits arrive in Lucene's score order.
		// sort() is stable, so if sort keys are equal, order is preserved.
		if ((crSort != null) && (crSort.length() > 0)) {
			if (crSort.equalsIgnoreCase("problem_number")) {
				Collections.sort(crList, ID_COMPARATOR);
			} else {
				Collections.sort(crList, STRING_COMPARATOR);
			}
		}
		
		// If descending, we reverse.
		if (crDescending) {
			Collections.reverse(crList);
		}

		if ((taskSort != null) && (taskSort.length() > 0)) {
			if (taskSort.equalsIgnoreCase("task_number")) {
				Collections.sort(taskList, ID_COMPARATOR);
			} else {
				Collections.sort(taskList, STRING_COMPARATOR);
			}
		}
		
		// If descending, we reverse.
		if (taskDescending) {
			Collections.reverse(taskList);
		}

		return SearchResultsFactory.getSearchResults(crList, taskList);
	}
	
	/**
	 * Adds a SORT_ORDER field to the document in place, and also a DCMID field when DCM is on. The
	 * name used is the stored path after its last separator. For a number sort with DCM on, that
	 * name is split at the last delimiter: the part before becomes DCMID and the part after
	 * becomes SORT_ORDER. Any other sort copies the named stored field, or "" when the field is
	 * absent, so the string comparator always finds a value.
	 */
	private Document addsortAttribute(Document doc, String crSort, String dcmDelimiter, String dcmID) {
		
		String fname = doc.get("path");
		String shortname = fname.substring(fname.lastIndexOf(PTUtility.File_Separator) + 1);
		
		if (crSort.equalsIgnoreCase("problem_number") || 
			crSort.equalsIgnoreCase("task_number")) {
			
			if ((dcmID == null) ||
				(dcmID.equals("#DCM_NOT_ENABLED#")) || 
				(dcmID.length() == 0)) {
				// DCM not enabled
				doc.add(new Field("SORT_ORDER", shortname, Field.Store.YES, Field.Index.TOKENIZED));	
			} else {
				// DCM enabled: split the name into DCM id and number
				String sort = shortname.substring(shortname.lastIndexOf(dcmDelimiter) + 1);
				doc.add(new Field("SORT_ORDER", sort, Field.Store.YES, Field.Index.TOKENIZED));
				String id = shortname.substring(0, shortname.lastIndexOf(dcmDelimiter));
				doc.add(new Field("DCMID", id, Field.Store.YES, Field.Index.TOKENIZED));	
			}			
		} else {
			String sort = doc.get(crSort);
			if (sort == null) {
				sort = "";
			}
			doc.add(new Field("SORT_ORDER", sort, Field.Store.YES, Field.Index.TOKENIZED));						
		}

		return doc;
	}
	
	/**
	 * When both documents have a DCMID, those ids are compared case-insensitively first.
	 * Otherwise, or when they are equal, SORT_ORDER is compared as an integer, so "7" sorts before
	 * "10" where a string compare would put "10" first. A SORT_ORDER that is not a plain integer
	 * makes parseInt throw NumberFormatException.
	 */
	private static final Comparator<Document> ID_COMPARATOR = new Comparator<Document>() {
				public int compare(Document doc1, Document doc2) {	
					String dcmid1 = doc1.get("DCMID");
					String dcmid2 = doc2.get("DCMID");
					
					if ((dcmid1 != null) && (dcmid2 != null)) {
						int result = dcmid1.compareToIgnoreCase(dcmid2);
						if (result != 0) {
							return result;
						}
					}
					
					int sort1 = Integer.parseInt(doc1.get("SORT_ORDER"));	
					int sort2 = Integer.parseInt(doc2.get("SORT_ORDER"));

					if (sort1 == sort2) {
						return 0;
					} else if (sort1 > sort2) {
						return 1;
					} else if (sort1 < sort2) {
						return -1;
					} else {
						return -1;
					}
				}
			};

    /**
     * Case-insensitive; it relies on addsortAttribute having given every document in the list a
     * SORT_ORDER.
     */
    private static final Comparator<Document> STRING_COMPARATOR = new Comparator<Document>() {
        public int compare(Document doc1, Document doc2) {
            return doc1.get("SORT_ORDER").compareToIgnoreCase(doc2.get("SORT_ORDER"));
        }
    };

	/**
	 * ANDs up to three MUST clauses: record type, read-security value and database. It returns
	 * null when none of them applies, so the search then runs with no filter. cvtype "both" adds
	 * no type clause.
	 */
	private QueryFilter createSearchFilter(String cvtype, String filtered_db_names) {
		List<String> dbNames = examineSearchDatabases(filtered_db_names);
		boolean needsFilter = false;
		
		BooleanQuery filterQuery = new BooleanQuery();
		
		// First check if there's an attribute match.
		if (!cvtype.equals("both")) {
			needsFilter = true;
			Term cvFilterTerm = new Term("cvtype", cvtype);
			TermQuery cvTypeQuery = new TermQuery(cvFilterTerm);
			filterQuery.add(cvTypeQuery, BooleanClause.Occur.MUST);
		}
		
		// Now check read security.
		String processSecurityAttr =
			PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute();
		// Both the attribute name and the user's value must be non-empty; then only documents
		// whose attribute holds that exact value pass.
		if (!processSecurityAttr.equals("") && 
			!userInfo.getReadSecurityValue().equals("")) {
			needsFilter = true;
			Term readSecurityTerm = new Term(processSecurityAttr, userInfo.getReadSecurityValue());
			TermQuery readSecTermQuery = new TermQuery(readSecurityTerm);
			filterQuery.add(readSecTermQuery, BooleanClause.Occur.MUST);
		}
		
		// Now we check DBs.
		BooleanQuery dbQuery = new BooleanQuery();
		// Database names become SHOULD clauses, so a document in any one of them matches the
		// group. "all" only ever arrives as the sole entry, so the loop then adds nothing.
		for (int i = 0; i < dbNames.size(); i++) {
			String name = dbNames.get(i);
			if (name.equals("all")) {
				break;
			}
			else {
				TermQuery dbNameTermQuery = new TermQuery(new Term("dbpath", name));
				dbQuery.add(dbNameTermQuery, BooleanClause.Occur.SHOULD);
			}
		}
		// An empty list makes get(0) throw, and getSearchResults catches that and returns null.
		if (!dbNames.get(0).equals("all")) {
			needsFilter = true;
			filterQuery.add(dbQuery, BooleanClause.Occur.MUST);
		}
		
		if (needsFilter) {
			return new QueryFilter(filterQuery);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Holds the read lock for the whole parse, search and copy. Unprefixed terms search the
	 * _all_attr_values field. Any Exception is logged and turned into null, and zero hits also
	 * give null, so doSearch treats both as no results.
	 */
	private Document[] getSearchResults(String filtered_db_names, String cvtype, String queryString) {
		lock.readLock().lock();
		try {
			Analyzer analyzer = SearchIndex.getNewAnalyzer();
			QueryParser parser = new QueryParser("_all_attr_values", analyzer);
			
			Query query = parser.parse(queryString);
			
			QueryFilter searchFilter = createSearchFilter(cvtype, filtered_db_names);
			Hits hits;
			if (searchFilter != null) {
				hits = searcher.search(query, searchFilter);
			}
			else {
				hits = searcher.search(query);
			}
			if (hits.length() == 0) {
				return null;
			}
			return convertHitsToDocuments(hits);
		} 
		catch (Exception e) {
			log.error(e);
			return null;
		}
		finally {
			lock.readLock().unlock();
		}
	 }
	
	
	/**
	 * ReentrantReadWriteLock lets the thread that already holds the read lock take it again. Each
	 * document gets its score added as a stored string field named "score".
	 */
	private Document[] convertHitsToDocuments(Hits hits) throws IOException {
		lock.readLock().lock();
		try {
			Document[] docs = new Document[hits.length()];
			for (int i = 0; i < docs.length; i++) {
				Document doc = hits.doc(i);
				docs[i] = doc;
				docs[i].add(new Field("score",
						String.valueOf(hits.score(i)),
						Field.Store.YES,
						Field.Index.UN_TOKENIZED));
			}
			return docs;
		}
		finally {
			lock.readLock().unlock();
		}
	}
	
	
	/**
	 * Returns docs unchanged when no active security applies to the requested type. Otherwise
	 * problems and tasks under active security are checked as scripting objects that carry their
	 * hit index. The slots of unreadable objects are set to null in docs itself, and the survivors
	 * are then compacted in order. For example, 5 hits with hits 1 and 3 unreadable give a
	 * 3-element array holding hits 0, 2 and 4. If nothing survives, the result is null.
	 */
	private Document[] enforceGroupSecurity(String cvtype) {
		// Security type 0 is for problems, 1 for tasks.
		GroupSecurity crSecurity = new GroupSecurity(userInfo, 0);
		GroupSecurity taskSecurity = new GroupSecurity(userInfo, 1);
		boolean crSecurityActive = crSecurity.isSecurityActiveForUser();
		boolean taskSecurityActive = taskSecurity.isSecurityActiveForUser();
		
		// If no security needs to be enforced, then we can just return.
		if (cvtype.equals("problem") && !crSecurityActive) {
			return docs;
		}
		else if (cvtype.equals("task") && !taskSecurityActive) {
			return docs;
		}
		else if (cvtype.equals("both") &&
				 !crSecurityActive && !taskSecurityActive) {
			return docs;
		}
		
		List<ScriptingObject> crObjects = new ArrayList<ScriptingObject>();
		List<ScriptingObject> taskObjects = new ArrayList<ScriptingObject>();
		
		int removeCount = 0;
		for (int i = 0; i < docs.length; i++) {
			
			Document tempDoc = docs[i];
			String type = tempDoc.get("cvtype");
			// A hit whose type is neither "problem" nor "task" is never checked and is always
			// kept.
			if (type.equals("problem") && crSecurityActive) {
				crObjects.add(createScriptingObject(tempDoc, 0, i));
			}
			if (type.equals("task") && taskSecurityActive) {
				taskObjects.add(createScriptingObject(tempDoc, 1, i));
			}
			
		}
		
		// Unreadable objects are looked for only when the batch check reports false; their stored
		// hit index points to the slot to clear.
		if (!crSecurity.areObjectsReadable(crObjects)) {
			for (int i = 0; i < crObjects.size(); i++) {
				ScriptingObject obj = crObjects.get(i);
				if (!obj.isReadable()) {
					removeCount += 1;
					docs[obj.getSearchHitNumber()] = null;
				}
			}
		}
		if (!taskSecurity.areObjectsReadable(taskObjects)) {
			for (int i = 0; i < taskObjects.size(); i++) {
				ScriptingObject obj = taskObjects.get(i);
				if (!obj.isReadable()) {
					removeCount += 1;
					docs[obj.getSearchHitNumber()] = null;
				}
			}
		}
		Document[] newDocs = new Document[docs.length - removeCount];
		int count = 0;
		for (int i = 0; i < docs.length; i++) {
			if (docs[i] != null) {
				newDocs[count] = docs[i];
				count += 1;
			}
		}
		// Return null so calling method can print error message.
		if (newDocs.length == 0) {
			return null;
		}
		return newDocs;
	}
	
	
	/**
	 * Maps each ACL attribute name for the type to the document's stored value, or to null when
	 * the document lacks that field. docCount is the hit's index in docs, which
	 * enforceGroupSecurity uses to clear it.
	 */
	private ScriptingObject createScriptingObject(Document tempDoc, int cvtype, int docCount) {
		HashMap<String, Attribute> tempMap = new HashMap<String, Attribute>();
		
		List<String> attrs = null;
		if (cvtype == 0) {
			attrs = CrAclParser.getInstance().getAclAttributes();
		} 
		if (cvtype == 1) {
			attrs = TaskAclParser.getInstance().getAclAttributes();
		}

		for (int j = 0; j < attrs.size(); j++) {
			String attr = attrs.get(j);
			String value = tempDoc.get(attr);
			tempMap.put(attr, new Attribute(attr, value));
		}
		return new ScriptingObject(tempMap, docCount);
	}
	
	
	/**
	 * Splits on single whitespace characters, so each tab or newline becomes a space and runs of
	 * whitespace are kept. Only exact uppercase AND, OR, NOT and TO stay keywords; "and" becomes a
	 * lowercase search word. Field prefixes are lowercased too, e.g. "Status:Open" becomes
	 * "status:open".
	 */
	public static String fixSearchQuery(String query) {
		String[] parts = query.split("\\s");
		// split drops trailing empty strings and the result uses one space per separator, so the
		// output is never longer than the input.
		StringBuilder builder = new StringBuilder(query.length());
		// Lowercase all words except the 'special' Boolean operators and range keyword.
		for (int i = 0; i < parts.length; i++) {
			if (i != 0) {
				builder.append(" ");
			}
			if (parts[i].equals("NOT") ||
				parts[i].equals("AND") ||
				parts[i].equals("OR") ||
				parts[i].equals("TO")) {
				builder.append(parts[i]);
			}
			else {
				builder.append(parts[i].toLowerCase());
			}
		}
		return builder.toString();
	}
	
	
	private static class MyShutdownHook extends Thread {
		MyShutdownHook() {
			this.setName("Shutdown Hook");
		}
		public void run() {
			log.info("Calling searcher shutdown hook...");
			// The write lock makes the close wait for any search still holding the read lock.
			lock.writeLock().lock();
			try {
				try {
					if (searcher != null) {
						searcher.close();
					}
				}
				catch (Exception e) {
					// Ignore all exceptions from closing the searcher.
				}
			}
			finally {
				lock.writeLock().unlock();
			}
			log.info("Searcher shutdown hook completed.");
		}
	}
}

/*
 * Runs a configured report's queries and builds the QueryData tree that holds the results.
 * performQuery checks the chosen report, falling back to its base report, fills a QueryData from
 * the request arguments and hands it to performTopLevelQuery. performTopLevelQuery picks a cvid
 * lookup, an associated-task fan-out across task databases, or a standard query. Each result set
 * is filtered by ACL read security, converted into QueryItems and given its mirrored attribute
 * values. performSubQuery then walks relation levels 1, 2 and onward recursively, querying related
 * items in parallel on the shared thread pool and attaching them to each source item's associated
 * QueryData. Errors flow back through the shared PTError, and LongRequest cancellation is checked
 * between steps.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.ObjectAclParser;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MirroredAttribute;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.services.RuntimeConnectException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.internal.services.types.QueryResultAttributeBean;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.internal.services.types.QueryResultItemBean;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

@Version( "%full_filespec: QueryRunner.java,31.1.3:java:W#1 %" )
class QueryRunner
{
   private static final Logger log = Logger.getLogger( QueryRunner.class );

   /**
    * Error sink shared by the methods that run on the caller's thread: error codes, messages and
    * offline database names reach the caller through it. Callables on the thread pool build their
    * own new PTError, so their failures come back only as exceptions or missing results.
    */
   private final PTError ptError;

   /**
    * Prefixes of query functions. Only their presence as substrings of the query string is tested,
    * to route to the associated-task fan-out, the central-server task path, or a different
    * database choice.
    */
   private static final String IS_ASSOSICATED_TASK_OF = "is_associated_task_of(";
   private static final String HAS_ASSOCIATED_TASK = "has_associated_task(";
   private static final String IS_ASSOCIATED_CV_OF = "is_associated_cv_of(";
   private static final String HAS_ASSOCIATED_CV = "has_associated_cv(";

   QueryRunner( PTError ptError )
   {
      this.ptError = ptError;
   }

   /**
    * Returns null when the report and its base report both fail verification, when the request is
    * canceled, or when the top-level query fails; ptError then holds the reason. If filling
    * QueryData from args throws, it instead returns a QueryData whose query error is 1, so callers
    * must check both outcomes. args must map the String keys read below to values of the cast
    * types.
    */
   QueryData performQuery( LongRequest longRequest,
                           String dbAlias,
                           Hashtable args,
                           boolean bTopLevelOnly )
   {
      String token = ( String ) args.get( "token" );

      String chosenReportName = ( String ) args.get( "CHOSEN_REPORT" );
      ConfigFile config = ( ConfigFile ) args.get( "USER_CONFIG" );
      // Parsed outside any try, so a missing or non-numeric REPORT_CONFIG_TYPE throws
      // NumberFormatException straight to the caller.
      int reportType = Integer.parseInt( ( String ) args.get( "REPORT_CONFIG_TYPE" ) );
      ConfigEntry re = config.GetRelReportEntry( chosenReportName );

      // A report that fails verification may still run through its base report. Without a base
      // name, or when the base cannot be loaded, error code 5 is set and null returned.
      if ( !config.verifyReport( chosenReportName, token, ptError ) )
      {
         log.debug( "QueryRunner: performQuery: Failed to verify report: " + chosenReportName );

         if ( re.GetBaseName().length() > 0 )
         {
            log.debug( "QueryRunner: performQuery: Using base report '" + re.GetBaseName() + "' instead of '" + chosenReportName + "'" );

            // The base report is looked up with the same token and report type, and from here on
            // it replaces the chosen entry.
            re = PTUtility.getSystemData().GetRelReportItem( re.GetBaseName(), ( String ) args.get( "token" ), reportType, ptError );
            if ( null == re )
            {
               log.debug( "QueryRunner: performQuery: Invalid base report to use for '" + chosenReportName + "'" );

               ptError.setErrorCode( 5 );
               ptError.appendMessage( PTUtility.getSystemData().getResourceString( "java0254", chosenReportName ) );
               return null;
            }
         }
         else
         {
            log.debug( "QueryRunner: performQuery: No base report to use for '" + chosenReportName + "'" );

            ptError.setErrorCode( 5 );
            ptError.appendMessage( PTUtility.getSystemData().getResourceString( "java0254", chosenReportName ) );
            return null;
         }
      }

      QueryData queryData = new QueryData();

      try
      {
         queryData.setQueryError( 0 );
         queryData.setQueryErrorMessage( "" );
         queryData.setRole( ( String ) args.get( "role" ) );
         queryData.setToken( token );
         queryData.setTimestamp( ( String ) args.get( "timestamp" ) );
         queryData.setUser( ( String ) args.get( "user" ) );
         queryData.setReportName( re.GetName() );
         // The top report name keeps the chosen name even when re is now the base report, while
         // ReportName above uses re.GetName().
         queryData.setTopReportName( ( String ) args.get( "CHOSEN_REPORT" ) );
         queryData.setReportFormat( re.GetExportForm() );
         queryData.setQueryName( ( String ) args.get( "CHOSEN_QUERY" ) );
         queryData.setOriginalQueryString( ( String ) args.get( "ORIGINAL_QUERY_STRING" ) );
         queryData.setQueryString( ( String ) args.get( "QUERY_STRING" ) );
         queryData.setTitle( ( String ) args.get( "REPORT_TITLE" ) );
         queryData.retReportParams( ( Vector ) args.get( "REPORT_PARAMS" ) );
         queryData.setCVIDList( ( CV[] ) args.get( "CVID_LIST" ) );
         queryData.setIncrementSize( ( String ) args.get( "INCREMENT_SIZE" ) );
         queryData.setDatabase( dbAlias );
         queryData.setReportConfigType( reportType );
         queryData.setConfigFile( config );

         // A failure reading the base type or definition is not fatal: it falls back to type -1
         // and an empty definition, so the rest of the setup still counts.
         try
         {
            queryData.setQueryObjectType( re.GetRelReportBaseType() );
            queryData.setQueryObjectDef( re.GetRelReportBaseDef() );
         }
         catch ( Exception ex )
         {
            queryData.setQueryObjectType( -1 );
            queryData.setQueryObjectDef( "" );
         }
      }
      catch ( Exception ex )
      {
         if ( log.isInfoEnabled() )
         {
            log.info( "QueryRunner: performQuery: " + ex );
            log.info( ex.getMessage(), ex );
         }

         // Returns the partly filled object rather than null, so the error flag is the only sign
         // of failure.
         queryData.setQueryError( 1 );
         return queryData;
      }

      if ( longRequest.isCanceled() )
      {
         return null;
      }

      // False means an error or a cancellation. In both cases the caller gets null and must
      // consult ptError.
      if ( !performTopLevelQuery( longRequest, queryData, re, bTopLevelOnly ) )
      {
         if ( ptError.isFatalError() && log.isDebugEnabled() )
         {
            log.info( ptError.getMessage() );
         }

         return null;
      }

      return queryData;
   }

   /**
    * Runs relation level 0 of the report, the items being reported on. It returns true with an
    * item-free QueryData when level 0 has no relation type, and false on cancellation, query
    * failure or an empty result after ACL filtering.
    */
   private boolean performTopLevelQuery( LongRequest longRequest,
                                         QueryData queryData,
                                         ConfigEntry re,
                                         boolean bTopLevelOnly )
   {
      int relType = re.GetRelationType( 0 );
      if ( relType < 0 )
      {
         return true;
      }

      printReportingOnType( relType );

      // REPORT_PARAMS is a Vector with one parameter list per relation level, and element 0
      // belongs to the top level.
      List<String> reportParams = ( List<String> )queryData.getReportParams().elementAt( 0 );
      ConfigEntry ce = getDefinition( 0, re, queryData.getConfigFile() );

      queryData.setQueryObjectDef( re.GetRelationDef( 0 ) );
      queryData.setQueryObjectType( relType );
      queryData.setQueryObjectPos( 0 );
      queryData.setGroupByAttribute( ce.GetGroupBy() );

      // The next call removes mirrored attribute names from this list in place, so the report
      // attributes stored below contain only directly queried names.
      List<String> originalQueryAttributeList = getRequestedAttributeList( reportParams, ce, bTopLevelOnly );
      List<MirroredAttribute> mirroredAttributes = getMirroredAttrsFromRequestedAttributes( originalQueryAttributeList );
      queryData.setReportAttributes( originalQueryAttributeList );

      // A copy is taken so that the forced-in attributes (cvid, modifiable_in, the key, instance
      // and ACL attributes) are queried without becoming report attributes.
      List<String> queryAttributeList = new ArrayList<String>( originalQueryAttributeList );
      List<String> aclAttributes = getAclAttributes( relType );
      
      forceInAttributesToQueryFor( queryAttributeList, aclAttributes, relType );

      if ( longRequest.isCanceled() )
      {
         return false;
      }

      // An is_associated_task_of query is handled entirely by the task-database fan-out. That path
      // never runs the cvid or standard query and does no mirrored attribute lookups.
      if ( -1 != queryData.getQueryString().indexOf( IS_ASSOSICATED_TASK_OF ) )
      {
         return performAssociatedTaskQuery( longRequest, queryData, queryAttributeList, relType, re, bTopLevelOnly );
      }

      // Start query
      QueryResultBean queryResultBean = null;

      // A CVID list means exact items are looked up by id, and the query string is then only
      // logged.
      CV[] cvList = queryData.getCVIDList( false );
      PTUtility.printProfile( "Start Query Operation...", 1 );

      try
      {
         if ( null != cvList )
         {
            queryResultBean = performCvidQuery( longRequest, queryData, queryAttributeList, relType, cvList );
         }
         else
         {
            queryResultBean = performStandardQuery( longRequest, queryData, queryAttributeList, re, relType, bTopLevelOnly );
         }
      }
      catch ( QueryException qe )
      {
         // A general error is set only when nothing more specific, such as an error from a
         // DatabaseAccess call, is already recorded.
         if ( ptError.getErrorCode() == 0 )
         {
            ptError.setGeneralError( qe.getMessage() );
         }
         return false;
      }

      PTUtility.printProfile( "Done Query Operation...", 1 );
      // End query

      if ( longRequest.isCanceled() )
      {
         return false;
      }

      // Filtering happens before conversion, so unreadable items never reach queryData.
      queryResultBean = enforceReadSecurityTopLevel( longRequest.getOwner(), queryResultBean, aclAttributes, relType );

      // Top-level items are keyed by bare identifier (prependDatabase false). The max string size
      // falls back to -1 when the report sets none.
      Map<String, QueryItem> queryResultItems = convertQueryResultBeanToQueryData( queryData, queryResultBean, false, re.getMaxStringAsInt( -1 ) );

      // Zero items, including zero left after ACL filtering, is reported as an empty-results
      // error, and performQuery then returns null.
      if ( queryData.size() == 0 )
      {
         ptError.setEmptyResultsError( PTUtility.getSystemData().getResourceString( "java0339" ) );
         return false;
      }

      // prependDatabase is false because the keys in queryResultItems are bare identifiers.
      performMirroredAttributeLookups( longRequest, mirroredAttributes, queryResultItems, relType, false );

      // Top-level-only runs stop here. Otherwise recursion starts at level 1 with
      // qualifyWithServer false, again because the level-0 keys carry no database prefix.
      if ( bTopLevelOnly )
      {
         return true;
      }

      // top level, top attr, table, cust attr grouping
      return performSubQuery( longRequest, queryData, re, queryResultItems, false, 1, relType );
   }

   /**
    * Queries relation level index for the items in queryResultMap and recurses to index + 1,
    * stopping with true at the first level whose relation type is negative. reportType is the type
    * of the source level. For levels CR(17), Task(18), Object(19), -1: level 1 finds tasks of CRs
    * with source type 17, level 2 finds objects of tasks with 18, and level 3 returns true.
    * qualifyWithServer says whether map keys are database-prefixed, which holds from level 2
    * onward.
    */
   private boolean performSubQuery( LongRequest longRequest, QueryData queryData, ConfigEntry re, Map<String, QueryItem> queryResultMap, 
         boolean qualifyWithServer, int index, int reportType )
   {
      if ( longRequest.isCanceled() )
      {
         return false;
      }

      int relationType = re.GetRelationType( index );
      if ( relationType < 0 )
      {
         return true;
      }

      ConfigEntry ce = getDefinition( index, re, queryData.getConfigFile() );
      // The requested attributes come from this level's own parameter list, always from element 0,
      // since topLevelOnly is false.
      List<String> reqList = getRequestedAttributeList( (List<String>)queryData.getReportParams().elementAt( index ), ce, false );
      List<MirroredAttribute> mirroredAttributes = getMirroredAttrsFromRequestedAttributes( reqList );
      List<String> queryAttributeList = new ArrayList<String>( reqList );

      List<String> aclAttributes = getAclAttributes( relationType );
      forceInAttributesToQueryFor( queryAttributeList, aclAttributes, relationType );

      String relationName = re.GetRelationName( index );

      // A relation type other than 17, 18 or 19 leaves the list empty, so nothing is merged and
      // the next level runs against an empty map.
      List<QueryResultBean> queryResults = new ArrayList<QueryResultBean>();
      switch ( relationType )
      {
         case 17:
            // Relation levels pass a relation name and a null query string; mirrored lookups pass
            // the reverse.
            queryResults = performXToProblemRelationshipQuery( longRequest, relationName, null,
                  queryAttributeList, queryResultMap, reportType );
            break;
         case 18:
            queryResults = performXToTaskRelationshipQuery( longRequest, relationName, null,
                  queryAttributeList, queryResultMap, reportType );
            break;
         case 19:
            queryResults = performXToObjectRelationshipQuery( longRequest, relationName, null,
                  queryAttributeList, queryResultMap, reportType );
            break;
      }

      if ( longRequest.isCanceled() )
      {
         return false;
      }

      // Source entries left with no readable related items are dropped here, so they get no
      // associated data below.
      queryResults = enforceReadSecuritySubLevel( longRequest.getOwner(), queryResults, aclAttributes, relationType );

      // Attaches the related items to each source item's associated QueryData. The returned items,
      // keyed by database plus identifier, become the sources for the next level.
      Map<String, QueryItem> relatedQueryItems = mergeRelatedResultsIntoQueryData( queryResults, queryResultMap, reqList,
            queryData, re, qualifyWithServer, index );

      performMirroredAttributeLookups( longRequest, mirroredAttributes, relatedQueryItems, relationType, true );

      // This level's relation type becomes the source type of the next level.
      return performSubQuery( longRequest, queryData, re, relatedQueryItems, true, index + 1, relationType );
   }

   /**
    * Runs the report's query string against a database chosen by item type. The result limit is -1
    * for top-level-only runs and otherwise the report's GetMaxQuery value. It throws
    * QueryException for an unknown type.
    */
   private QueryResultBean performStandardQuery( LongRequest longRequest,
         QueryData queryData,
         List<String> reqAttribtutes,
         ConfigEntry re,
         int reportType,
         boolean bTopLevelOnly ) throws QueryException
   {
      String maxQueryResults = "";
      if ( bTopLevelOnly )
      {
         maxQueryResults = "-1";
      }
      else
      {
         maxQueryResults = re.GetMaxQuery();
      }

      String queryString = queryData.getQueryString();
      printQueryInfo( queryString, reqAttribtutes, maxQueryResults );

      String database = queryData.getDatabase();

      UserInfo owner = longRequest.getOwner();
      QueryResultBean queryResultBean;
      switch ( reportType )
      {
         case 17:
         {
            log.debug( "Performing change request query on: " + database );
            DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess( database, ptError );
            // On a central server a has_associated_task query cannot run directly. It is answered
            // by fanning out to every task database and then fetching the matching CRs in bulk.
            if ( queryString.contains( HAS_ASSOCIATED_TASK )
                  && ServiceLocator.getServerTypeService().isCentralServer() )
            {
               queryResultBean = runHasAssociatedTaskQueryCentral( longRequest, queryString, reqAttribtutes, maxQueryResults );
            }
            else
            {
               queryResultBean = databaseAccess.queryForChangeRequests( longRequest, queryString,
                     reqAttribtutes, maxQueryResults );
            }
         }
         break;
         case 18:
         {
            String taskDatabase ;
            // A has_associated_cv query runs in the report's database, while other task queries
            // run in the user's context database.
            if ( queryString.contains( HAS_ASSOCIATED_CV ) )
            {
               taskDatabase = database ;
            }
            else
            {
               taskDatabase = owner.getContextDatabase();
            }
            
            // On a central server, a task query aimed at the central CR database yields an empty
            // result in that database instead of an error.
            if ( ServiceLocator.getServerTypeService().isCentralServer() 
                  && PTUtility.getSystemData().getCentralCrDatabase().equals( taskDatabase ) )
            {
               log.debug( "Task query not allowed on central server database." );
               queryResultBean = new QueryResultBean( new ArrayList<QueryResultItemBean>(), taskDatabase );
               break;
            }
            
            log.debug( "Performing task query on: " + taskDatabase );
            DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess( taskDatabase, ptError );
            queryResultBean = databaseAccess.queryForTasks( longRequest, queryString,
                  reqAttribtutes, maxQueryResults );
            break;
         }
         case 19:
         {
            String queryDatabase;
            // An is_associated_cv_of query may be moved from the central CR database to the user's
            // context database.
            if ( -1 == queryString.indexOf( IS_ASSOCIATED_CV_OF ) )
            {
               queryDatabase = database;
            }
            else
            {
               queryDatabase = getAssociatedCvQueryDatabase( database, owner );
            }
            DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess( queryDatabase, ptError );
            queryResultBean = databaseAccess.queryForObjects( longRequest, queryString, reqAttribtutes,
                  maxQueryResults );
            break;
         }
         default:
         {
            log.info( "QueryRunner.performStandardQuery(): Query failed: Unknown report type" );
            // Caught by performTopLevelQuery, which turns the message into a general error.
            throw new QueryException( PTUtility.getSystemData().getResourceString( "queryFailedUnknownReportType" ) );
         }
      }

      return queryResultBean;
   }

   /**
    * Two-step lookup. It first runs the CR query in every online task database, asking only for
    * central_cvid, and collects the distinct values. It then fetches the requested attributes for
    * those cvids in one bulk common-API call against the owner's database. Failures other than
    * connection and syntax errors are thrown as the unchecked ChangeRuntimeException, which
    * performTopLevelQuery does not catch.
    */
   private QueryResultBean runHasAssociatedTaskQueryCentral( LongRequest longRequest, String queryString, List<String> reqAttributes,
         String maxQueryResults )
   {
      Map<String, Future<QueryResultBean>> futures = queryCrsInAllTaskDatabases( longRequest, queryString, maxQueryResults );

      Set<String> centralCvids = Generic.hashSet();
      QuerySyntaxException syntaxException = null;
      for ( Map.Entry<String, Future<QueryResultBean>> entry : futures.entrySet() )
      {
         try
         {
            // Futures are awaited in map iteration order, and each get blocks until that database
            // has answered.
            QueryResultBean queryResultBean = entry.getValue().get();
            for ( QueryResultItemBean bean : queryResultBean.getQueryResultItemBeans() )
            {
               QueryResultAttributeBean attribute = bean.getAttribute( "central_cvid" );
               if ( null != attribute )
               {
                  centralCvids.add( attribute.getValue() );
               }
            }
         }
         catch ( InterruptedException e )
         {
            // Restores the interrupt flag and stops waiting, so the cvids collected so far are
            // still used.
            Thread.currentThread().interrupt();
            break;
         }
         catch ( ExecutionException e )
         {
            // A refused connection anywhere in the cause chain marks that database offline, and
            // the loop moves on.
            if ( isConnectException( e ) )
            {
               String db = entry.getKey();
               ptError.addOfflineDatabase( db );
            }
            else
            {
               if ( e.getCause() instanceof QuerySyntaxException )
               {
                  // Only the last syntax error is kept, and it is raised only if no database
                  // produced a central cvid.
                  syntaxException = ( QuerySyntaxException ) e.getCause();
               }
               else 
               {
                  throw new ChangeRuntimeException( e.getCause() );
               }
            }
         }
      }
      
      // With three databases, one failing on syntax and two returning central cvids 12 and 15, the
      // syntax error is ignored and CRs 12 and 15 are fetched.
      if ( centralCvids.isEmpty() && null != syntaxException )
      {
         throw new ChangeRuntimeException( syntaxException );
      }

      UserInfo owner = longRequest.getOwner();
      // asCvs skips non-numeric values, so those CRs are silently left out of the bulk fetch.
      FormData formData = ServiceLocator.commonApi().getBulkCrAttributes( owner, asCvs( centralCvids ),
            reqAttributes, ServiceLocator.processService().getProcess() );

      return convertFormDataToQueryResultsBean( formData, reqAttributes, owner.getDatabase() );
   }

   /**
    * Submits one CR query per online task database to the shared pool and returns the futures
    * keyed by database name without waiting. Offline databases are recorded in ptError instead. A
    * cancellation stops further submissions, but the futures already submitted are still returned.
    */
   private Map<String, Future<QueryResultBean>> queryCrsInAllTaskDatabases( final LongRequest longRequest, final String queryString,
         final String maxQueryResults )
   {
      ExecutorService threadPool = ServiceLocator.getGenericThreadPool();
      // Only central_cvid is requested, because the caller needs nothing else from these
      // databases.
      final List<String> reqAttributes = Arrays.asList( "central_cvid" );
      
      final UserInfo owner = longRequest.getOwner();
      Map<String, Future<QueryResultBean>> futures = Generic.hashMap( owner.getTaskDatabases().size() );
      for ( final DatabaseEntry database : owner.getTaskDatabases() )
      {
         if ( longRequest.isCanceled() )
         {
            break;
         }
         
         if ( !database.isOnline() )
         {
            ptError.addOfflineDatabase( database.getName() );
            continue;
         }
         
         futures.put( database.getName(), threadPool.submit( new Callable<QueryResultBean>()
         {
            public QueryResultBean call() throws Exception
            {
               // Each worker uses its own PTError and a child request, so nothing in this runner
               // is written from another thread.
               DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess( database.getName(), new PTError() );
               return databaseAccess.queryForChangeRequests( longRequest.createChildRequest(), queryString, reqAttributes, maxQueryResults );
            }
         } ) );
      }
      return futures;
   }

   /**
    * Builds one item bean per FormItem, using problem_number as its identifier. Only the requested
    * attributes the item actually has are copied, in request order, and absent ones are skipped.
    * Every item must carry problem_number, otherwise IllegalArgumentException is thrown.
    */
   private QueryResultBean convertFormDataToQueryResultsBean( FormData formData, List<String> reqAttributes, String database )
   {
      List<QueryResultItemBean> qriBeans = Generic.arrayList();
      
      for ( Object keyObject : Collections.list( formData.enumKeys() ) )
      {
         String key = ( String ) keyObject;
         FormItem item = formData.getItem( key );
         
         List<QueryResultAttributeBean> attributeBeans = Generic.arrayList( item.getAttributes().size() );
         
         FormAttribute pkAttribute = item.getAttribute( "problem_number" );
         if ( null == pkAttribute )
         {
            throw new IllegalArgumentException( "problem_number must be forced into the returned attributes." );
         }
         String pk = pkAttribute.getValue();

         for ( String key1 : reqAttributes )
         {
            FormAttribute fa = item.getAttribute( key1 );
            if ( null != fa )
            {
               QueryResultAttributeBean qra = new QueryResultAttributeBean( fa.getName(), fa.getValue() );
               attributeBeans.add( qra );
            }
         }
         qriBeans.add( new QueryResultItemBean( attributeBeans, pk ) );
      }
      return new QueryResultBean( qriBeans, database );
   }
   
   /**
    * Converts cvid strings to CV objects in iteration order, so the result can be shorter than the
    * input: {"12", "x"} gives one CV.
    */
   private List<CV> asCvs( Collection<String> values )
   {
      List<CV> cvs = Generic.arrayList( values.size() );
      for ( String cvid : values )
      {
         try
         {
            cvs.add( new CV( Integer.parseInt( cvid ) ) );
         }
         catch ( NumberFormatException e )
         {
            // This would mean the cvid value that we pulled off the associated CR
            // is not a proper integer so we skip it.
            log.debug( "Number format exception while parsing CVIDs. Probably a CR that is still waiting for its first sync." );
         }
      }
      return cvs;
   }

   /**
    * Looks up the given CVIDs directly instead of running the query string, and applies no result
    * limit; "NA" is only logged. The database choice matches performStandardQuery, except that
    * tasks always use the user's context database.
    */
   private QueryResultBean performCvidQuery( LongRequest longRequest,
         QueryData queryData,
         List<String> reqAttributes,
         int reportType,
         CV[] cvList ) throws QueryException
   {
      String queryString = queryData.getQueryString();
      printQueryInfo( queryString, reqAttributes, "NA" );

      String database = queryData.getDatabase();
      UserInfo owner = longRequest.getOwner();
      QueryResultBean queryResultBean;
      switch ( reportType )
      {
         case 17:
         {
            log.debug( "Performing change request cvid query on: " + database );
            DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess( database, ptError );
            queryResultBean = databaseAccess.cvidLookUpForChangeRequests( longRequest, cvList, reqAttributes );
         }
         break;
         case 18:
         {
            log.debug( "Performing change request cvid query on: " + owner.getContextDatabase() );
            DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess( owner.getContextDatabase(), ptError );
            queryResultBean = databaseAccess.cvidLookUpForTasks( longRequest, cvList, reqAttributes );
         }
         break;
         case 19:
         {
            String queryDatabase;
            if ( -1 == queryString.indexOf( IS_ASSOCIATED_CV_OF ) )
            {
               queryDatabase = database;
            }
            else
            {
               queryDatabase = getAssociatedCvQueryDatabase( database, owner );
            }
            DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess( queryDatabase, ptError );
            queryResultBean = databaseAccess.cvidLookUpForObjects( longRequest, cvList, reqAttributes );
         }
         break;
         default:
         {
            log.info( "QueryRunner.performCvidQuery(): Query failed: Unknown report type" );
            throw new QueryException( PTUtility.getSystemData().getResourceString( "queryFailedUnknownReportType" ) );
         }
      }

      return queryResultBean;
   }

   /**
    * Handles is_associated_task_of by querying every online task database in parallel, then
    * filters, converts and recurses into relation levels like performTopLevelQuery. It returns
    * false on cancellation, when every database failed, or when nothing readable was found. A
    * cancellation while submitting returns at once and leaves already submitted work unawaited.
    */
   private boolean performAssociatedTaskQuery( final LongRequest longRequest,
                                               QueryData queryData,
                                               final List<String> reqAttributes,
                                               int reportType,
                                               ConfigEntry re,
                                               boolean bTopLevelOnly )
   {
      final String maxQueryResults;
      if ( bTopLevelOnly )
      {
         maxQueryResults = "-1";
      }
      else
      {
         maxQueryResults = re.GetMaxQuery();
      }

      final String queryString = queryData.getQueryString();
      final CV[] cvidList = queryData.getCVIDList( false );

      List<DatabaseEntry> databases = longRequest.getOwner().getTaskDatabases();
      List<Future<TaskQueryWrapper>> futureList = Generic.arrayList();

      for ( final DatabaseEntry database : databases )
      {
         if ( longRequest.isCanceled() )
         {
            return false;
         }

         if ( !database.isOnline() )
         {
            ptError.addOfflineDatabase( database.getName() );
            continue;
         }

         Callable<TaskQueryWrapper> callableTask = new Callable<TaskQueryWrapper>()
         {

            // Exceptions are caught inside the worker and returned in the wrapper, so one failing
            // database does not hide the results of the others.
            public TaskQueryWrapper call()
            {
               DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess( database.getName(), new PTError() );
               try
               {
                  QueryResultBean queryResultBean;
                  // With a CVID list each database does an id lookup. Otherwise it runs the query
                  // string with the same result limit as a standard query.
                  if ( null != cvidList )
                  {
                     queryResultBean = databaseAccess.cvidLookUpForTasks( longRequest.createChildRequest(), cvidList, reqAttributes );
                  }
                  else
                  {
                     queryResultBean = databaseAccess.queryForTasks( longRequest.createChildRequest(), queryString, reqAttributes, maxQueryResults );
                  }
                  return new TaskQueryWrapper( queryResultBean );
               }
               catch ( Exception e )
               {
                  return new TaskQueryWrapper( e, database.getName() );
               }
            }
         };

         ExecutorService threadPool = ServiceLocator.getGenericThreadPool();
         Future<TaskQueryWrapper> future = threadPool.submit( callableTask );
         futureList.add( future );
      }

      List<TaskQueryWrapper> queryWrapperList = Generic.arrayList();

      // Stays true only while no database has answered without an exception. With three databases
      // where two fail and one succeeds, the failures are ignored apart from offline marks. When
      // all three fail, the first failure's message is set and false returned. With no online
      // databases at all, the check passes and the empty-results error below applies.
      boolean performExceptionCheck = true;
      for ( Future<TaskQueryWrapper> future : futureList )
      {
         try
         {
            TaskQueryWrapper queryWrapper = future.get();
            queryWrapperList.add( queryWrapper );

            if ( !queryWrapper.hasException() )
            {
               performExceptionCheck = false;
            }
            else if ( isConnectException( queryWrapper.getException() ) )
            {
               ptError.addOfflineDatabase( queryWrapper.getDatabase() );
            }
         }
         catch ( InterruptedException e )
         {
            Thread.currentThread().interrupt();
            break;
         }
         catch ( ExecutionException e )
         {
            // A failure escaping the worker is only logged, and no wrapper is added for that
            // database.
            log.error( "Failed to query for all associated tasks.", e );
         }
      }

      if ( performExceptionCheck )
      {
         for ( TaskQueryWrapper wrapper : queryWrapperList )
         {
            if ( wrapper.hasException() )
            {
               ptError.setGeneralError( wrapper.getException().getMessage() );
               return false;
            }
         }
      }

      if ( longRequest.isCanceled() )
      {
         return false;
      }

      List<String> aclAttributes = getAclAttributes( reportType );
      Map<String, QueryItem> queryResultItems = Generic.hashMap();
      // Keys are bare identifiers. When two databases return the same identifier, the later map
      // entry replaces the earlier one, though both items were added to queryData.
      for ( int i = 0; i < queryWrapperList.size(); i++ )
      {
         TaskQueryWrapper queryWrapper = queryWrapperList.get( i );
         if ( !queryWrapper.hasException() )
         {
            QueryResultBean queryResultBean = enforceReadSecurityTopLevel( longRequest.getOwner(), queryWrapper.getQueryResultBean(),
                  aclAttributes, reportType );
            queryResultItems.putAll( convertQueryResultBeanToQueryData( queryData, queryResultBean, false, re.getMaxStringAsInt( -1 ) ) );
         }
      }

      if ( queryData.size() == 0 )
      {
         ptError.setEmptyResultsError( PTUtility.getSystemData().getResourceString( "java0339" ) );
         return false;
      }

      if ( bTopLevelOnly )
      {
         return true;
      }

      // top level, top attr, table, cust attr grouping
      return performSubQuery( longRequest, queryData, re, queryResultItems, false, 1, reportType );
   }

   /**
    * Walks the cause chain, so an ExecutionException wrapping a RuntimeException wrapping a
    * ConnectException still counts as a connection failure.
    */
   private boolean isConnectException( Throwable exception )
   {
      while ( null != exception )
      {
         if ( exception instanceof RuntimeConnectException
               || exception instanceof ConnectException )
         {
            return true;
         }
         exception = exception.getCause();
      }

      return false;
   }

   /**
    * Fills in mirrored attributes, whose values come from related items and are appended onto the
    * source items. Mirrored attributes with the same query string and type are fetched in one
    * relation query, and completedAttributes keeps a group from running twice. Nothing happens
    * when no mirrored attributes were requested or when the source items are objects (type 19).
    */
   private void performMirroredAttributeLookups( final LongRequest longRequest,
         final List<MirroredAttribute> mirroredAttributes,
         final Map<String, QueryItem> queryResultMap,
         final int reportType,
         final boolean prependDatabase )
   {
      if ( mirroredAttributes.isEmpty() || reportType == 19 )
      {
         return;
      }

      List<String> completedAttributes = new ArrayList<String>( mirroredAttributes.size() );
      for ( MirroredAttribute mirroredAttribute : mirroredAttributes )
      {
         if ( completedAttributes.contains( mirroredAttribute.getAttribute() ) )
         {
            continue;
         }

         List<String> mirroredAttrsToQueryFor = getMirroredAttributesToQueryFor( mirroredAttributes, mirroredAttribute );
         // Empty placeholder attributes must exist on every source item before merging, because
         // the merge reads and appends to their current values.
         addMirroredAttributesToSourceQueryItems( mirroredAttrsToQueryFor, queryResultMap, mirroredAttributes );
         completedAttributes.addAll( mirroredAttrsToQueryFor );

         List<String> aclAttributes = getMirroredAclAttributes( mirroredAttribute );
         List<String> tempAttributes = new ArrayList<String>();
         // Force in the attributes needed for acl. Don't forget to remove them after
         // performing the query because they are not supposed to be in the return.
         for ( String aclAttribute : aclAttributes )
         {
            if ( !mirroredAttrsToQueryFor.contains( aclAttribute ) )
            {
               tempAttributes.add( aclAttribute );
               mirroredAttrsToQueryFor.add( aclAttribute );
            }
         }

         List<QueryResultBean> resultList = new ArrayList<QueryResultBean>();
         // The relation type chosen here only selects the ACL rules for filtering. The queries
         // themselves receive the source reportType.
         int relationType = 0;
         if ( mirroredAttribute.isForChangeRequests() )
         {
            relationType = 17;
            resultList = performXToProblemRelationshipQuery( longRequest, null, mirroredAttribute.getQueryString(),
                  mirroredAttrsToQueryFor, queryResultMap, reportType );
         }
         else if ( mirroredAttribute.isForTasks() )
         {
            relationType = 18;
            resultList = performXToTaskRelationshipQuery( longRequest, null, mirroredAttribute.getQueryString(),
                  mirroredAttrsToQueryFor, queryResultMap, reportType );
         }
         else 
         {
            relationType = 19;
            resultList = performXToObjectRelationshipQuery( longRequest, null, mirroredAttribute.getQueryString(),
                  mirroredAttrsToQueryFor, queryResultMap, reportType );
         }

         if ( longRequest.isCanceled() )
         {
            return;
         }

         resultList = enforceReadSecuritySubLevel( longRequest.getOwner(), resultList, aclAttributes, relationType );

         // The temporary ACL attributes are removed so that only real mirrored names are merged
         // into the source items.
         mirroredAttrsToQueryFor.removeAll( tempAttributes );
         // Merge attributes from all of the sub level queries into the query data structure.
         mergeMirroredAttributesIntoResults( queryResultMap, resultList, mirroredAttrsToQueryFor, 
               mirroredAttributes, prependDatabase );
      }
   }

   /**
    * For each result item, whose identifier names a source item, it appends every mirrored
    * attribute value of every related item to that source item's placeholder. With delimiter ","
    * and related tasks carrying "A" then "B", the placeholder goes from empty to "A" to "A,B".
    * Keys are database-prefixed exactly when prependDatabase is set, matching how queryResultMap
    * was built.
    */
   private void mergeMirroredAttributesIntoResults( Map<String, QueryItem> queryResultMap, List<QueryResultBean> queryResultBeans,
         List<String> mirroredAttrsToQueryFor, List<MirroredAttribute> mirroredAttributes, boolean prependDatabase )
   {
      for ( QueryResultBean queryResultBean : queryResultBeans )
      {
         for ( QueryResultItemBean queryResultItemBean : queryResultBean.getQueryResultItemBeans() )
         {
            List<QueryResultItemBean> sourceQueryResultItemBeans = queryResultItemBean.getRelatedItems();
            if ( sourceQueryResultItemBeans.isEmpty() )
            {
               continue;
            }

            String key;
            if ( prependDatabase )
            {
               key = queryResultBean.getDatabase() + queryResultItemBean.getIdentifier();
            }
            else
            {
               key = queryResultItemBean.getIdentifier();
            }
            QueryItem sourceQueryItem = queryResultMap.get( key );

            for ( QueryResultItemBean sourceQueryResultItemBean : sourceQueryResultItemBeans )
            {
               for ( String mirroredAttribute : mirroredAttrsToQueryFor )
               {
                  QueryResultAttributeBean sourceQueryResultAttributeBean = sourceQueryResultItemBean.getAttribute( mirroredAttribute );
                  if ( null != sourceQueryResultAttributeBean )
                  {
                     MirroredAttribute ma = getMirroredAttributeByAttrName( mirroredAttribute, mirroredAttributes );
                     QueryAttribute sourceQueryAttribute = sourceQueryItem.getAttribute( ma.getName() );
                     String mirroredValue = sourceQueryAttribute.getValue();
                     // The delimiter goes only between values, never before the first one.
                     if ( mirroredValue.length() != 0 )
                     {
                        mirroredValue += ma.getDelimiter();
                     }
                     mirroredValue += sourceQueryResultAttributeBean.getValue();
                     sourceQueryAttribute.setValue( mirroredValue );
                  }
               }
            }
         }
      }
   }

   /**
    * Returns a new mutable list holding the given attribute's name first, then the names of every
    * other mirrored attribute with the same query string and type. The caller later appends ACL
    * names to this list.
    */
   private List<String> getMirroredAttributesToQueryFor( List<MirroredAttribute> mirroredAttributes, MirroredAttribute mirroredAttribute )
   {
      List<String> results = new ArrayList<String>();
      results.add( mirroredAttribute.getAttribute() );

      for ( MirroredAttribute mirroredAttrToLookFor : mirroredAttributes )
      {
         if ( mirroredAttrToLookFor.equals( mirroredAttribute ) )
         {
            continue;
         }

         if ( mirroredAttribute.getQueryString().equals( mirroredAttrToLookFor.getQueryString() )
               && mirroredAttribute.getType().equals( mirroredAttrToLookFor.getType() ) )
         {
            results.add( mirroredAttrToLookFor.getAttribute() );
         }
      }

      return results;
   }

   /**
    * Adds to every item one attribute per name, with the mirrored display name, an empty value, a
    * size of 1000 and the item's own database.
    */
   private void addMirroredAttributesToSourceQueryItems( List<String> attributeList, Map<String, QueryItem> queryResultItems,
         List<MirroredAttribute> mirroredAttributes )
   {
      Set<String> keys = queryResultItems.keySet();
      for ( String key : keys )
      {
         QueryItem qi = queryResultItems.get( key );
         for ( String attribute : attributeList )
         {
            MirroredAttribute ma = getMirroredAttributeByAttrName( attribute, mirroredAttributes );
            QueryAttribute qa = new QueryAttribute( ma.getName(), "", 1000, qi.getDatabase(), qi );
            qi.addAttribute( qa );
         }
      }
   }

   /**
    * Finds CRs related to the source items in a single database: the central CR database on a
    * central server, or the user's database otherwise. Either relationName or queryString is null,
    * depending on whether a relation level or a mirrored lookup is calling. A cancellation before
    * submission returns an empty list.
    */
   private List<QueryResultBean> performXToProblemRelationshipQuery( final LongRequest longRequest, final String relationName, final String queryString,
         final List<String> reqAttributeNames, final Map<String, QueryItem> queryItems, final int reportType )
   {
      final List<String> databases;

      if ( ServiceLocator.getServerTypeService().isCentralServer() )
      {
         databases = Collections.singletonList( PTUtility.getSystemData().getCentralCrDatabase() );
      }
      else
      {
         databases = Collections.singletonList( longRequest.getOwner().getDatabase() );
      }

      // All source identifiers, whatever database they came from, are sent in one bulk request.
      final List<String> sourceIdentifierList = getSourceIdentifiers( queryItems );
      
      Map<String, Future<QueryResultBean>> futures = Generic.hashMap();
      
      for ( final String database : databases )
      {
         if ( longRequest.isCanceled() )
         {
            return Collections.emptyList();
         }
         
         Callable<QueryResultBean> callableTask = new Callable<QueryResultBean>()
         {
            public QueryResultBean call()
            {
               DatabaseAccess dba = DatabaseAccessFactory.getDatabaseAccess( database, new PTError() );
               return dba.bulkRelationQueryForChangeRequests( longRequest.createChildRequest(), relationName, queryString, reqAttributeNames, sourceIdentifierList, reportType );
            };
         };

         futures.put( database, ServiceLocator.getGenericThreadPool().submit( callableTask ) );
      }
      
      return waitForFutureTasks( futures );
   }

   /**
    * Finds tasks related to the source items. When the sources are CRs (type 17), every online
    * task database is queried and offline ones are recorded. Otherwise only the databases the
    * source items came from are queried.
    */
   private List<QueryResultBean> performXToTaskRelationshipQuery( final LongRequest longRequest, final String relationName, final String queryString,
         final List<String> reqAttributeNames, final Map<String, QueryItem> queryItems, final int reportType )
   {
      final List<String> sourceIdentifierList = getSourceIdentifiers( queryItems );
      
      Map<String, Future<QueryResultBean>> futures = Generic.hashMap();
      
      final List<String> databasesToQueryFrom;
      if ( reportType != 17 )
      {
         databasesToQueryFrom = getDatabasesToQueryFromSourceQueryItems( queryItems );
      }
      else
      {
         databasesToQueryFrom = Generic.arrayList();
         for ( DatabaseEntry entry : longRequest.getOwner().getTaskDatabases() )
         {
            if ( entry.isOnline() )
            {
               databasesToQueryFrom.add( entry.getName() );
            }
            else 
            {
               ptError.addOfflineDatabase( entry.getName() );
            }
         }
      }
      
      for ( final String database : databasesToQueryFrom )
      {
         if ( longRequest.isCanceled() )
         {
            return Collections.emptyList();
         }
         
         Callable<QueryResultBean> callableTask = new Callable<QueryResultBean>()
         {
            public QueryResultBean call()
            {
               DatabaseAccess dba = DatabaseAccessFactory.getDatabaseAccess( database, new PTError() );
               
               return dba.bulkRelationQueryForTasks( longRequest.createChildRequest(), relationName, queryString, reqAttributeNames, sourceIdentifierList, reportType );
            };
         };

         futures.put( database, ServiceLocator.getGenericThreadPool().submit( callableTask ) );
      }
      
      return waitForFutureTasks( futures );
   }

   /**
    * Finds objects related to the source items, querying only the databases those items came from.
    */
   private List<QueryResultBean> performXToObjectRelationshipQuery( final LongRequest longRequest, final String relationName, final String queryString,
         final List<String> reqAttributeNames, final Map<String, QueryItem> queryItems, final int reportType )
   {
      List<String> databasesToQueryFrom = getDatabasesToQueryFromSourceQueryItems( queryItems );
      final List<String> sourceIdentifierList = getSourceIdentifiers( queryItems );
      
      Map<String, Future<QueryResultBean>> futures = Generic.hashMap();      

      for ( final String database : databasesToQueryFrom )
      {
         if ( longRequest.isCanceled() )
         {
            return Collections.emptyList();
         }
         
         Callable<QueryResultBean> callableTask = new Callable<QueryResultBean>()
         {
            public QueryResultBean call()
            {
               DatabaseAccess dba = DatabaseAccessFactory.getDatabaseAccess( database, new PTError() );
               return dba.bulkRelationQueryForObjects( longRequest.createChildRequest(), relationName, queryString, reqAttributeNames, sourceIdentifierList, reportType );
            };
         };

         futures.put( database, ServiceLocator.getGenericThreadPool().submit( callableTask ) );
      }
      
      return waitForFutureTasks( futures );
   }
   
   /**
    * Waits for each future in map order and collects the results that succeed. A connection
    * failure marks that database offline, and any other failure just leaves its result out, giving
    * a partial report. An interrupt stops waiting and returns what was collected.
    */
   private List<QueryResultBean> waitForFutureTasks( Map<String, Future<QueryResultBean>> futures )
   {
      List<QueryResultBean> resultList = Generic.arrayList( futures.size() );
      
      for ( Map.Entry<String, Future<QueryResultBean>> entry : futures.entrySet() )
      {
         try
         {
            QueryResultBean queryResultBean = entry.getValue().get();
            resultList.add( queryResultBean );
         }
         catch ( InterruptedException e )
         {
            Thread.currentThread().interrupt();
            break;
         }
         catch ( ExecutionException e )
         {
            if ( isConnectException( e ) )
            {
               ptError.addOfflineDatabase( entry.getKey() );
            }
            else
            {
               // We will treat this as an incomplete result. There's no need to stop
               // the report's processing, other than writing an exception
               // message to the server log.
               log.debug( "Relationship query error. Result incomplete.", e );
            }
         }
      }
      
      return resultList;
   }

   /**
    * Lists each source item's database once, in first-seen order. For three items from db1, db2
    * and db1, the result is [db1, db2].
    */
   private List<String> getDatabasesToQueryFromSourceQueryItems( Map<String, QueryItem> sourceQueryItems )
   {
      List<String> databases =  new ArrayList<String>();
      for ( QueryItem qi : sourceQueryItems.values() )
      {
         String database = qi.getDatabase();
         if ( !databases.contains( database ) )
         {
            databases.add( database );
         }
      }
      return databases;
   }

   /**
    * On a central server the central CR database is swapped for the user's context database.
    * Anywhere else the database is returned unchanged.
    */
   private String getAssociatedCvQueryDatabase( String database, UserInfo info )
   {
      if ( ServiceLocator.getServerTypeService().isCentralServer() 
            && PTUtility.getSystemData().getCentralCrDatabase().equals( database ) )
      {
         return info.getContextDatabase();
      }
      return database;
   }

   /**
    * Identifiers are returned without their databases, so one identifier appears twice when two
    * databases both hold it.
    */
   private List<String> getSourceIdentifiers( Map<String, QueryItem> sourceQueryItems )
   {
      List<String> identifiers = new ArrayList<String>();
      for ( QueryItem qi : sourceQueryItems.values() )
      {
         identifiers.add( qi.getIdentifier() );
      }
      return identifiers;
   }

   private Map<String, QueryItem> convertQueryResultBeanToQueryData( QueryData queryData, QueryResultBean queryResultBean, boolean prependDatabase, int maxStringSize )
   {
      Map<String, QueryItem> queryResultItems = new HashMap<String, QueryItem>( queryResultBean.getQueryResultItemBeans().size() );

      mergeQueryResultItemBeansIntoQueryData( queryData, queryResultBean.getQueryResultItemBeans(),
            queryResultItems, queryResultBean.getDatabase(), prependDatabase, maxStringSize );

      return queryResultItems;
   }

   /**
    * Turns each item bean into a QueryItem, registers it under its identifier, prefixed by
    * database when asked, copies every attribute into it and adds it to queryData. Each bean must
    * carry a cvid that parses as an integer and a modifiable_in value, which is why
    * forceInAttributesToQueryFor always requests both. The forced-in attributes are copied along
    * with the rest.
    */
   private void mergeQueryResultItemBeansIntoQueryData( QueryData queryData, List<QueryResultItemBean> queryResultItemBeans,
         Map<String, QueryItem> queryResultItems, String database, boolean prependDatabase, int maxStringSize )
   {
      for ( QueryResultItemBean queryResultItemBean : queryResultItemBeans )
      {
         QueryResultAttributeBean cvidAttribute = queryResultItemBean.getAttribute( "cvid" );
         QueryResultAttributeBean modifiableInAttribute = queryResultItemBean.getAttribute( "modifiable_in" );

         QueryItem queryItem = new QueryItem( queryData, queryResultItemBean.getIdentifier(), database,
                                              Integer.parseInt( cvidAttribute.getValue() ),
                                              modifiableInAttribute.getValue().toString() );

         String key;
         if ( prependDatabase )
         {
            // With database "db1" and identifier "42" the key is "db142".
            key = database + queryResultItemBean.getIdentifier();
         }
         else
         {
            key = queryResultItemBean.getIdentifier();
         }
         queryResultItems.put( key, queryItem );

         for ( QueryResultAttributeBean queryResultAttributeBean : queryResultItemBean.getAttributes() )
         {
            QueryAttribute qa = new QueryAttribute( queryResultAttributeBean.getName(),
                                                    queryResultAttributeBean.getValue(),
                                                    maxStringSize,
                                                    database,
                                                    queryItem );
            queryItem.addAttribute( qa );
         }
         queryData.addItem( queryItem );
      }
   }

   /**
    * Each result item names a source item by identifier and carries that source's related items.
    * The source item gets an associated QueryData for level pos, and the related items become
    * QueryItems in it. The returned map holds the related items under database-prefixed keys, for
    * use as the next level's sources.
    */
   private Map<String, QueryItem> mergeRelatedResultsIntoQueryData( List<QueryResultBean> queryResultBeans, Map<String, QueryItem> sourceQueryItems,
         List<String> reqAttributeNames, QueryData queryData, ConfigEntry re, boolean prependDatabase, int pos )
   {
      HashMap<String, QueryItem> relatedQueryItems = new HashMap<String, QueryItem>();

      for ( QueryResultBean queryResultBean : queryResultBeans )
      {
         for ( QueryResultItemBean queryResultItemBean : queryResultBean.getQueryResultItemBeans() )
         {
            List<QueryResultItemBean> sourceQueryResultItemBeans = queryResultItemBean.getRelatedItems();

            if ( sourceQueryResultItemBeans.isEmpty() )
            {
               continue;
            }

            String key;
            if ( prependDatabase )
            {
               key = queryResultBean.getDatabase() + queryResultItemBean.getIdentifier();
            }
            else
            {
               key = queryResultItemBean.getIdentifier();
            }

            QueryItem sourceQueryItem = sourceQueryItems.get( key );
            // The associated QueryData must exist first, since the merge below writes into it.
            createAssociatedQueryData( sourceQueryItem, queryData, reqAttributeNames, re, pos );

            // Related items are always keyed with their database, because the next level may
            // gather items from several databases.
            mergeQueryResultItemBeansIntoQueryData( sourceQueryItem.getAssociated(), sourceQueryResultItemBeans, relatedQueryItems, queryResultBean.getDatabase(), true, re.getMaxStringAsInt( -1 ) );
         }
      }
      return relatedQueryItems;
   }

   /**
    * Gives the source item an associated QueryData describing level pos. Most header fields are
    * copied from the parent, while the report name, object definition, type, position, attributes
    * and group-by attribute come from level pos. The whole REPORT_PARAMS vector is passed on, so
    * deeper levels can still read their own entries.
    */
   private void createAssociatedQueryData( QueryItem sourceQueryItem, QueryData queryData,
         List<String> reqAttrs, ConfigEntry re, int pos )
   {
      sourceQueryItem.createAssociated( false );
      sourceQueryItem.getAssociated().setRole( queryData.getRole() );
      sourceQueryItem.getAssociated().setToken( queryData.getToken() );
      sourceQueryItem.getAssociated().setDatabase( queryData.getDatabase() );
      sourceQueryItem.getAssociated().setTitle( queryData.getTitle() );
      sourceQueryItem.getAssociated().setQueryString( queryData.getQueryString() );
      sourceQueryItem.getAssociated().setOriginalQueryString( queryData.getOriginalQueryString() );
      sourceQueryItem.getAssociated().setQueryName( queryData.getQueryName() );
      sourceQueryItem.getAssociated().setReportName( re.GetRelationDef( pos ) );
      sourceQueryItem.getAssociated().setTopReportName( queryData.getTopReportName() );
      sourceQueryItem.getAssociated().setReportFormat( queryData.getReportFormat() );
      sourceQueryItem.getAssociated().retReportParams( queryData.getReportParams() );
      sourceQueryItem.getAssociated().setConfigFile( queryData.getConfigFile() );
      sourceQueryItem.getAssociated().setQueryObjectDef( re.GetRelationDef( pos ) );
      sourceQueryItem.getAssociated().setQueryObjectType( re.GetRelationType( pos ) );
      sourceQueryItem.getAssociated().setQueryObjectPos( pos );
      sourceQueryItem.getAssociated().setReportAttributes( reqAttrs );
      ConfigEntry ce = getDefinition( pos, re, queryData.getConfigFile() );
      sourceQueryItem.getAssociated().setGroupByAttribute( ce.GetGroupBy() );
   }

   /**
    * Wraps the readable items in a new bean for the same database. The ACL check sees only the ACL
    * attributes of each item.
    */
   private QueryResultBean enforceReadSecurityTopLevel( UserInfo owner, QueryResultBean queryResultBean, List<String> aclAttributes, int reportType )
   {
      List<QueryResultItemBean> queryResultItemBeans = queryResultBean.getQueryResultItemBeans();
      List<ScriptingObject> scriptingItems = createScriptingObjectsFromQueryResultItemBeans( queryResultItemBeans, aclAttributes );
      queryResultItemBeans = enforceSecurityOnQueryResultItemBeans( owner, scriptingItems, queryResultItemBeans, reportType );
      return new QueryResultBean( queryResultItemBeans, queryResultBean.getDatabase() );
   }

   /**
    * Creates one scripting object per item bean, in the same order, so index i of both lists
    * refers to the same item. Only attributes named in aclAttributes are copied, and with ACLs
    * disabled each object is empty.
    */
   private List<ScriptingObject> createScriptingObjectsFromQueryResultItemBeans( List<QueryResultItemBean> queryResultItemBeans, List<String> aclAttributes )
   {
      List<ScriptingObject> scriptingItems = new ArrayList<ScriptingObject>();
      for ( QueryResultItemBean queryResultItemBean : queryResultItemBeans )
      {
         Map<String, Attribute> attributeMap = new HashMap<String, Attribute>( aclAttributes.size() );
         for ( QueryResultAttributeBean qb : queryResultItemBean.getAttributes() )
         {
            String queryResultItemAttributeName = qb.getName();
            if ( aclAttributes.contains( queryResultItemAttributeName ) )
            {
               Attribute attr = new Attribute( queryResultItemAttributeName, qb.getValue() );
               attributeMap.put( queryResultItemAttributeName, attr );
            }
         }
         ScriptingObject scriptingObject = new ScriptingObject( attributeMap );
         scriptingItems.add( scriptingObject );
      }
      return scriptingItems;
   }

   /**
    * If GroupSecurity reports every object readable, the input list itself is returned. Otherwise
    * only the items whose scripting object is readable are kept, matched by index, which relies on
    * the two lists being parallel.
    */
   private List<QueryResultItemBean> enforceSecurityOnQueryResultItemBeans( UserInfo owner, List<ScriptingObject> scriptingItems,
         List<QueryResultItemBean> queryResultItemBeans, int reportType )
   {
      List<QueryResultItemBean> securedQueryResultItemBeans = new ArrayList<QueryResultItemBean>();
      GroupSecurity groupSecurity = new GroupSecurity( owner, getGroupSecurityType( reportType ) );
      if ( !groupSecurity.areObjectsReadable( scriptingItems ) )
      {
         for ( int i = 0; i < scriptingItems.size(); i++ )
         {
            ScriptingObject scriptingItem = scriptingItems.get( i );
            if ( scriptingItem.isReadable() )
            {
               securedQueryResultItemBeans.add( queryResultItemBeans.get( i ) );
            }
         }
         return securedQueryResultItemBeans;
      }
      return queryResultItemBeans;
   }

   /**
    * Filters the related items of each result item. A result item with no readable related items
    * left is dropped, and so is a bean with no result items left, so the output can be shorter at
    * both levels.
    */
   private List<QueryResultBean> enforceReadSecuritySubLevel( UserInfo owner, List<QueryResultBean> queryResultBeans, List<String> aclAttributes, int reportType )
   {
      List<QueryResultBean> securedQueryResultBeans = new ArrayList<QueryResultBean>();
      for ( QueryResultBean queryResultBean : queryResultBeans )
      {
         List<QueryResultItemBean> queryResultItemBeans = queryResultBean.getQueryResultItemBeans();
         List<QueryResultItemBean> securedQueryResultItemBeans = new ArrayList<QueryResultItemBean>();
         for ( QueryResultItemBean queryResultItemBean : queryResultItemBeans )
         {
            List<QueryResultItemBean> relatedQueryResultItemBeans = queryResultItemBean.getRelatedItems();
            // Scripting map the related items
            List<ScriptingObject> scriptingItems = createScriptingObjectsFromQueryResultItemBeans( relatedQueryResultItemBeans, aclAttributes );
            // Security check the related items
            relatedQueryResultItemBeans = enforceSecurityOnQueryResultItemBeans( owner, scriptingItems, relatedQueryResultItemBeans, reportType );
            if ( !relatedQueryResultItemBeans.isEmpty() )
            {
               securedQueryResultItemBeans.add( new QueryResultItemBean( queryResultItemBean.getIdentifier(), relatedQueryResultItemBeans ) );
            }
         }
         if ( !securedQueryResultItemBeans.isEmpty() )
         {
            securedQueryResultBeans.add( new QueryResultBean( securedQueryResultItemBeans, queryResultBean.getDatabase() ) );
         }
      }
      return securedQueryResultBeans;
   }

   /**
    * Writes the query string, the comma-joined attribute list and the result limit, and only when
    * debug logging is on.
    */
   private void printQueryInfo( String queryString, List<String> reqAttrs, String maxQueryResults )
   {
      if ( !log.isDebugEnabled() )
      {
         return;
      }

      log.debug( "BuildReportData" );
      log.debug( "---------------" );
      log.debug( "Query string: '" + queryString + "'" );
      StringBuilder sb = new StringBuilder();
      for ( int i = 0; i < reqAttrs.size(); i++ )
      {
         if ( i > 0 )
         {
            sb.append( ", " );
         }
         sb.append( reqAttrs.get( i ) );
      }
      log.debug( "Query attribute list: '" + sb.toString() + "'" );
      log.debug( "Query max results: '" + maxQueryResults + "'" );
   }

   private void printReportingOnType( int reportType )
   {
      if ( !log.isDebugEnabled() )
      {
         return;
      }

      switch ( reportType )
      {
         case 17:
            log.debug( "Reporting on: 'CRs'" );
            break;

         case 18:
            log.debug( "Reporting on: 'Tasks'" );
            break;

         case 19:
            log.debug( "Reporting on: 'Objects'" );
            break;

         default:
            log.debug( "Reporting on: 'Unknown Types'" );
      }
   }

   /**
    * Keeps the part before the first colon of each entry: "status:5" gives "status". An entry with
    * no colon is kept whole, and one starting with a colon is dropped.
    */
   private static List<String> parseNames( Vector vec )
   {
      List<String> nameList = new ArrayList<String>();

      if( vec.isEmpty() )
      {
         return nameList;
      }

      for ( int iCount = 0; iCount < vec.size(); iCount++ )
      {
         String item = ( String ) vec.elementAt( iCount );

         int pos = item.indexOf( ":", 0 );
         if ( -1 != pos )
         {
            String name = item.substring( 0, pos );
            if ( name.length() > 0 )
            {
               nameList.add( name );
            }
         }
         else
         {
            nameList.add( item );
         }
      }

      return nameList;
   }

   /**
    * Looks up the level's CR, task or object definition by the relation definition name. Any other
    * relation type gives null.
    */
   private ConfigEntry getDefinition( int i, ConfigEntry re, ConfigFile config )
   {
      ConfigEntry ce = null;

      int nType = re.GetRelationType( i );

      switch ( nType )
      {
      default:
         break;
      case 17:
         ce = config.GetProblemEntry( re.GetRelationDef( i ) );
         break;
      case 18:
         ce = config.GetTaskEntry( re.GetRelationDef( i ) );
         break;
      case 19:
         ce = config.GetObjectEntry( re.GetRelationDef( i ) );
         break;
      }

      return ce;
   }

   /**
    * Each item type has its own system-wide ACL switch, and any other type is never filtered.
    */
   private boolean shouldEnforceReadSecurity( int reportType )
   {
      switch ( reportType )
      {
         case 17:
         {
            return PTUtility.getSystemData().getCrAclSecuritySetting();
         }
         case 18:
         {
            return PTUtility.getSystemData().getTaskAclSecuritySetting();
         }
         case 19:
         {
            return PTUtility.getSystemData().getObjectAclSecuritySetting();
         }
      }
      return false;
   }

   private List<String> getMirroredAclAttributes( MirroredAttribute mirroredAttribute )
   {
      if ( mirroredAttribute.isForChangeRequests() )
      {
         return getAclAttributes( 17 );
      }
      else if ( mirroredAttribute.isForTasks() )
      {
         return getAclAttributes( 18 );
      }
      else
      {
         return getAclAttributes( 19 );
      }
   }

   /**
    * Returns a fresh mutable copy of the type's ACL attribute names, or an immutable empty list
    * when security is off for that type. The callers here only read the result.
    */
   private List<String> getAclAttributes( int reportType )
   {
      if ( !shouldEnforceReadSecurity( reportType ) )
      {
         return Collections.emptyList();
      }
      switch ( reportType )
      {
         case 17:
         {
            CrAclParser aclParser = CrAclParser.getInstance();
            return new ArrayList<String>( aclParser.getAclAttributes() );
         }
         case 18:
         {
            TaskAclParser aclParser = TaskAclParser.getInstance();
            return new ArrayList<String>( aclParser.getAclAttributes() );
         }
         case 19:
         {
            ObjectAclParser aclParser = ObjectAclParser.getInstance();
            return new ArrayList<String>( aclParser.getAclAttributes() );
         }
         default:
         {
            return Collections.emptyList();
         }
      }
   }

   /**
    * Maps item types 17, 18 and 19 to GroupSecurity types 0, 1 and 2, and anything else to -1.
    */
   private int getGroupSecurityType( int reportType )
   {
      switch ( reportType )
      {
         case 17:
            return 0;
         case 18:
            return 1;
         case 19:
            return 2;
         default :
            return -1;
      }
   }
   
   /**
    * Top-level-only runs read element 1 of the parameter list and fall back to the entry's sort
    * order. Other runs read element 0 and fall back to the entry's attribute list.
    */
   private List<String> getRequestedAttributeList( List reportParams, ConfigEntry ce, boolean topLevelOnly )
   {
      String reqAttrs = "";
      List<String> reqAttrsList = null;

      // Build requested attributes
      if ( topLevelOnly )
      {
         reqAttrs = ( String ) reportParams.get( 1 );
      }
      else
      {
         reqAttrs = ( String ) reportParams.get( 0 );
      }

      // "NO_ACTION" means no attributes were requested explicitly, so the
      // attributes defined in the configuration entry are used instead.
      if ( !reqAttrs.equals( "NO_ACTION" ) )
      {
         // Split the list and strip any ':' suffixes from the attribute names
         Vector vec = PTUtility.parseValues( reqAttrs, PTUtility.getSystemData().GetDelimiter() );
         reqAttrsList = parseNames( vec );
      }
      else
      {
         int size = 0;
         if ( topLevelOnly )
         {
            size = ce.SizeSortOrder();
         }
         else
         {
            size = ce.SizeAttrs();
         }
         reqAttrsList = new ArrayList<String>( size );

         for ( int k = 0; k < size; k++ )
         {
            String queryAttribute;
            if ( topLevelOnly )
            {
               queryAttribute = ce.GetSortOrderbyIndex( k );
            }
            else
            {
               queryAttribute = ce.GetAttrbyIndex( k ).getName();
            }
            reqAttrsList.add( queryAttribute );
         }
      }

      return reqAttrsList;
   }
   
   /**
    * Iterates backwards so that removing index i leaves the unvisited lower indices in place. The
    * mirrored attributes therefore come back in reverse order: [a, m1, b, m2] returns [m2, m1] and
    * leaves [a, b].
    */
   private List<MirroredAttribute> getMirroredAttrsFromRequestedAttributes( List<String> reqAttributes )
   {
      List<MirroredAttribute> mirroredAttrs = new ArrayList<MirroredAttribute>();
      for ( int i = reqAttributes.size() - 1; i >= 0; i-- )
      {
         String attrName = reqAttributes.get( i );
         MirroredAttribute mirrorAttr = PTUtility.getSystemData().getMirroredAttribute( attrName );
         if ( null != mirrorAttr )
         {
            mirroredAttrs.add( mirrorAttr );
            reqAttributes.remove( i );
         }
      }
      return mirroredAttrs;
   }

   /**
    * Adds the attributes the later steps need. cvid and modifiable_in are needed to build
    * QueryItems, problem_number or task_number for CRs or tasks, and each ACL attribute the
    * lifecycle defines is needed for security checks. instance is appended unconditionally, while
    * the others are added only when missing.
    */
   private void forceInAttributesToQueryFor( List<String> queryAttributeList, List<String> aclAttributes, int reportType )
   {
      if ( !queryAttributeList.contains( "cvid" ) )
      {
         queryAttributeList.add( "cvid" );
      }
      if ( !queryAttributeList.contains( "modifiable_in" ) )
      {
         queryAttributeList.add( "modifiable_in" );
      }
      if ( reportType == 17 )
      {
         if ( !queryAttributeList.contains( "problem_number" ) )
         {
            queryAttributeList.add( "problem_number" );
         }
      }
      else if ( reportType == 18 )
      {
         if ( !queryAttributeList.contains( "task_number" ) )
         {
            queryAttributeList.add( "task_number" );
         }
      }

      queryAttributeList.add( "instance" );

      for ( String aclAttribute : aclAttributes )
      {
         if ( null != PTUtility.getSystemData().GetAttributeEntry( aclAttribute ) )
         {
            if ( !queryAttributeList.contains( aclAttribute ) )
            {
               queryAttributeList.add( aclAttribute );
            }
         }
         else
         {
            log.info( "ACL contains an attribute '" + aclAttribute +
                  "' that is not defined in the current lifecycle." );
         }
      }
   }

   /**
    * Matches on the underlying attribute name, ignoring case, and throws ChangeRuntimeException
    * when no mirrored attribute matches.
    */
   private MirroredAttribute getMirroredAttributeByAttrName( String attrName, List<MirroredAttribute> mirroredAttributes )
   {
      for ( MirroredAttribute ma : mirroredAttributes )
      {
         if ( ma.getAttribute().equalsIgnoreCase( attrName ) )
         {
            return ma;
         }
      }

      throw new ChangeRuntimeException( "This shouldn't happen!" );
   }

   /**
    * Result of one task-database query: either a result bean or the exception it threw, together
    * with that database's name. getDatabase reads the name from the bean when there is one, so
    * both kinds can mark databases offline.
    */
   private static class TaskQueryWrapper
   {
      private final QueryResultBean queryResultBean;
      private final Exception exception;
      private final String database;

      public TaskQueryWrapper( QueryResultBean queryResultBean )
      {
         this.queryResultBean = queryResultBean;
         this.exception = null;
         this.database = null;
      }

      public TaskQueryWrapper( Exception exception, String database )
      {
         this.exception = exception;
         this.queryResultBean = null;
         this.database = database;
      }

      public String getDatabase()
      {
         return null != queryResultBean ? queryResultBean.getDatabase() : database;
      }

      public boolean hasException()
      {
         return exception != null;
      }

      public Exception getException()
      {
         return exception;
      }

      public QueryResultBean getQueryResultBean()
      {
         return queryResultBean;
      }
   }
}

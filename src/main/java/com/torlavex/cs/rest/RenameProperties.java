/*
 * Translates property names between the prefixed form used in REST resources, such as
 * dcterms:title, and the plain attribute names of the change request lifecycle, such as
 * problem_synopsis. V1 and V2 each hold one name table, with most internal names taken from
 * application settings. From each table the constructor derives a reverse table, plus a table from
 * the part after the colon back to the full prefixed name. toSynergy falls back to dropping the
 * prefix, toOslc to returning the name unchanged, and toPrefixedName restores a missing prefix for
 * synthetic attributes.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Responsible for renaming attributes between the Rational Synergy internal representation
 * (XML form attributes) and the external published names and formats.
 * This is not used for renaming local links, but it can be used when renaming a link as
 * a string by prepending "change:" to the XFA attribute name.
 */
@Version("%full_filespec: RenameProperties.java,25:java:W#1 %")
public class RenameProperties
{
	private static final Logger log = Logger.getLogger( RenameProperties.class );
	
   public static final Pattern COLON_RE = Pattern.compile( ":" );
   
   /**
    * Each setting is read once when the class is initialized, with the second argument as the
    * default, so later changes to the settings do not reach the tables built below.
    */
   private static final String DC_TITLE = ServiceLocator.appSettings().getString( "dc_title", "problem_synopsis" );
   private static final String DC_DESCRIPTION = ServiceLocator.appSettings().getString( "dc_description", "problem_description" );
   private static final String DC_SUBJECT = ServiceLocator.appSettings().getString( "dc_subject", "keyword" );
   public static final String DC_CONTRIBUTOR = ServiceLocator.appSettings().getString( "dc_contributor", "resolver" );
   /**
    * Comma-separated setting with whitespace around each comma removed; the default yields the two
    * names resolver and assignee.
    */
   public static final String[] DC_CONTRIBUTORS = ServiceLocator.appSettings().getString( 
   	"dcterms_contributors", "resolver,assignee" ).split( "\\s*,\\s*" );
   private static final String DC_TYPE = ServiceLocator.appSettings().getString( "dc_type", "request_type" );
   private static final String DC_RELATION = ServiceLocator.appSettings().getString( "dc_relation", "related_cr" );

   private static final String CALM_AFFECT_EXECUTION_RESULT = ServiceLocator.appSettings().getString( "calm_affectsExecutionResult", "affectsExecutionResult" );
   private static final String CALM_BLOCKS_TEST_EXECUTION_RESULT = ServiceLocator.appSettings().getString( "calm_blocksTestExecutionRecord", "blocksTestExecutionRecord" );

   /**
    * Configurable internal names for the link properties of the second table; for example,
    * oslc_cm:affectsPlanItem maps to affectsPlanItem unless the setting says otherwise.
    */
   private static final String OSLC_CM_RELATED_CHANGE_REQUEST = ServiceLocator.appSettings().getString( "oslc_cm_relatedChangeRequest", "relatedChangeRequest" );
   private static final String OSLC_CM_AFFECTS_PLAN_ITEM = ServiceLocator.appSettings().getString( "oslc_cm_affectsPlanItem", "affectsPlanItem" );
   private static final String OSLC_CM_AFFECTED_BY_DEFECT = ServiceLocator.appSettings().getString( "oslc_cm_affectedByDefect", "affectedByDefect" );
   private static final String OSLC_CM_TRACKS_REQUIREMENT = ServiceLocator.appSettings().getString( "oslc_cm_tracksRequirement", "tracksRequirement" );
   private static final String OSLC_CM_IMPLEMENTS_REQUIREMENT = ServiceLocator.appSettings().getString( "oslc_cm_implementsRequirement", "implementsRequirement" );
   private static final String OSLC_CM_AFFECTS_REQUIREMENT = ServiceLocator.appSettings().getString( "oslc_cm_affectsRequirement", "affectsRequirement" );
   private static final String OSLC_CM_TESTED_BY_TEST_CASE = ServiceLocator.appSettings().getString( "oslc_cm_testedByTestCase", "testedByTestCase" );
   private static final String OSLC_CM_AFFECTS_TEST_EXECUTION_RECORD = ServiceLocator.appSettings().getString( "oslc_cm_affectsTestResult", "affectsTestResult" );
   private static final String OSLC_CM_BLOCKS_TEST_EXECUTION_RECORD = ServiceLocator.appSettings().getString( "oslc_cm_blocksTestExecutionRecord", "blocksTestExecutionRecord" );
   private static final String OSLC_CM_TRACKS_TEST_EXECUTION_RECORD = ServiceLocator.appSettings().getString( "oslc_cm_relatedTestExecutionRecord", "relatedTestExecutionRecord" );
   private static final String OSLC_CM_TRACKS_TEST_CASE = ServiceLocator.appSettings().getString( "oslc_cm_relatedTestCase", "relatedTestCase" );
   private static final String OSLC_CM_TRACKS_TEST_PLAN = ServiceLocator.appSettings().getString( "oslc_cm_relatedTestPlan", "relatedTestPlan" );
   private static final String OSLC_CM_TRACKS_TEST_SCRIPT = ServiceLocator.appSettings().getString( "oslc_cm_relatedTestScript", "relatedTestScript" );

   
   /**
    * First name table; the arguments alternate prefixed name and internal name. oslc_cm:score maps
    * to itself, so both directions leave it as is.
    */
   public static final RenameProperties V1 = new RenameProperties( Generic.hashMap( 
      "dc:title", DC_TITLE, 
      "dc:identifier", "displayname", 
      "dc:subject", DC_SUBJECT, 
      "dc:type", DC_TYPE, 
      "dc:description", DC_DESCRIPTION, 
      "dc:created", "create_time", 
      "dc:modified", "modify_time", 
      "dc:creator", "owner", 
      "dc:contributor", DC_CONTRIBUTOR,
      "oslc_cm:score", "oslc_cm:score",
      "calm:affectsExecutionResult", CALM_AFFECT_EXECUTION_RESULT,
      "calm:blocksTestExecutionRecord", CALM_BLOCKS_TEST_EXECUTION_RESULT ) );
   
   /**
    * Both oslc:shortTitle and dcterms:identifier map to displayname, so the reverse table keeps
    * only one of them, and toOslc of displayname returns whichever the constructor visited last;
    * the same happens if two settings share a value.
    */
   public static final RenameProperties V2 = new RenameProperties( Generic.hashMap( 
      "oslc:shortTitle", "displayname", 
      "dcterms:description", DC_DESCRIPTION, 
      "dcterms:title", DC_TITLE, 
      "dcterms:identifier", "displayname", 
      "dcterms:subject", DC_SUBJECT, 
      "dcterms:creator", "owner", 
      "dcterms:created", "create_time", 
      "dcterms:modified", "modify_time", 
      "oslc:discussion", "transition_log",
      "dcterms:type", DC_TYPE, 
      "oslc_cm:status", "crstatus",
      "oslc:score", "oslc:score",
      "oslc_cm:relatedChangeRequest", OSLC_CM_RELATED_CHANGE_REQUEST,
      "oslc_cm:affectsPlanItem", OSLC_CM_AFFECTS_PLAN_ITEM,
      "oslc_cm:affectedByDefect", OSLC_CM_AFFECTED_BY_DEFECT,
      "oslc_cm:tracksRequirement", OSLC_CM_TRACKS_REQUIREMENT,
      "oslc_cm:implementsRequirement", OSLC_CM_IMPLEMENTS_REQUIREMENT,
      "oslc_cm:affectsRequirement", OSLC_CM_AFFECTS_REQUIREMENT,
      "oslc_cm:testedByTestCase", OSLC_CM_TESTED_BY_TEST_CASE,
      "oslc_cm:affectsTestResult", OSLC_CM_AFFECTS_TEST_EXECUTION_RECORD,
      "oslc_cm:blocksTestExecutionRecord", OSLC_CM_BLOCKS_TEST_EXECUTION_RECORD,
      "oslc_cm:relatedTestExecutionRecord", OSLC_CM_TRACKS_TEST_EXECUTION_RECORD,
      "oslc_cm:relatedTestCase", OSLC_CM_TRACKS_TEST_CASE,
      "oslc_cm:relatedTestPlan", OSLC_CM_TRACKS_TEST_PLAN,
      "oslc_cm:relatedTestScript", OSLC_CM_TRACKS_TEST_SCRIPT,
      "oslc_cm:tracksChangeSet", "associated_task", 
      "dcterms:relation", DC_RELATION ) );
      
   /**
    * Prefixed name to internal name, the map passed to the constructor and used as given.
    */
   private final Map<String, String> oslcToSynergy;
   /**
    * Internal name to prefixed name, with a later duplicate value overwriting an earlier one.
    */
   private final Map<String, String> synergyToOslc;
   /**
    * Text after the first colon to the full prefixed name, e.g. title to dcterms:title in the
    * second table.
    */
   private final Map<String, String> unprefixedProperties;
   
   
   private RenameProperties( Map<String, String> oslcToSynergy )
   {
      this.oslcToSynergy = oslcToSynergy;
      
      unprefixedProperties = Generic.hashMap();
      for( String oslcName : oslcToSynergy.keySet() )
      {
      	// With limit 2, a:b:c splits into a and b:c, so the local part keeps any further colons; a
      	// key with no colon gives one part and gets no entry.
      	String[] parts = COLON_RE.split(oslcName, 2);
      	if( parts.length == 2 )
      		unprefixedProperties.put( parts[1], oslcName );
      }

      synergyToOslc = Generic.hashMap();
      for (Map.Entry<String, String> entry : this.oslcToSynergy.entrySet())
      	synergyToOslc.put( entry.getValue(), entry.getKey() );
   }
   
   /**
    * Returns the name unchanged unless the lifecycle marks it synthetic, it is not already a
    * prefixed key, and some key has it as its local part. With the second table, a synthetic title
    * becomes dcterms:title, while an unmatched synthetic foo stays foo.
    */
   public String toPrefixedName( String propertyName, CrProcess process )
   {
   	if( !process.getAttributeDef( propertyName ).isSynthetic() )
   		return propertyName;
   	
   	if( oslcToSynergy.containsKey( propertyName ) )
   		return propertyName;
   	
   	String result = unprefixedProperties.get( propertyName );
   	if( result == null )
   		return propertyName;
   	
   	log.debug( "Unknown property: " + propertyName + ". Guessing it should be " + result + "." );
   	return result;
   }
   
   /**
    * Length of change: including the colon, i.e. 7, so the substring keeps only what follows the
    * prefix.
    */
   private final static int CHANGE_PREFIX_COLON_LENGTH = "change".length() + 1;
   
   /**
    * Resolution order: explicit table entry, then the change: prefix stripped, then everything up
    * to the first colon dropped, else unchanged. With default settings in the second table,
    * dcterms:title gives problem_synopsis, change:foo gives foo, ex:a:b gives a:b, and crstatus
    * stays crstatus.
    */
   public String toSynergy( String oslcName )
   {
      String synergyName = oslcToSynergy.get( oslcName );
      if( synergyName != null )
      	return synergyName;
      
      if( oslcName.startsWith( "change:" ) )
      	return oslcName.substring( CHANGE_PREFIX_COLON_LENGTH );
      
      int pos = oslcName.indexOf( ':' );
      if( pos == -1 )
      	return oslcName;
      
      return oslcName.substring( pos + 1 );
   }
   
   /**
    * True only for names with an explicit table entry; names that toSynergy resolves by stripping
    * a prefix do not count.
    */
   public boolean isRenamed( String oslcName )
   {
   	return oslcToSynergy.containsKey( oslcName );
   }
   
   /**
    * Reverse lookup with identity fallback, so a name with no table entry, such as change:cvid,
    * passes through unchanged.
    */
   public String toOslc( String synergyName ) 
   {
      String oslcName = synergyToOslc.get( synergyName );
      if( oslcName == null ) 
      	oslcName = synergyName;
      return oslcName;
   }
      
   /**
    * Converts each name in the collection's iteration order into a list of the same size;
    * duplicates are kept.
    */
   public List<String> toSynergy( Collection<String> oslcNames )
   {
      List<String> synergyNames = new ArrayList<String>( oslcNames.size() );
      for( String oslcName : oslcNames )
      	synergyNames.add( toSynergy( oslcName ) );
      
      return synergyNames;
   }
   
}

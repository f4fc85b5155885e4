package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormAttributed;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Converts between the form data of the CR api and REST resources, renaming the properties with
 * its version's names.
 */
public class RestConverter
{
   private static final Logger log = Logger.getLogger( RestConverter.class );

   private final RenameProperties renamer;

   public RestConverter( RenameProperties renamer )
   {
      this.renamer = renamer;
   }

   /**
    * One CR with the requested properties that have a value in the form. Dates are Date values,
    * booleans Boolean values, everything else text. Unprefixed names get the "change" prefix.
    */
   public RestCr asRestCr( UserInfo userInfo, FormAttributed data, List<String> props, CrProcess process )
   {
      String crid = data.getAttribute( "problem_number" ).getValue();
      List<RestProperty> properties = Generic.arrayList( props.size() );
      for( String prop : props )
      {
         String synergyName = renamer.toSynergy( prop );
         FormAttribute attr = data.getAttribute( synergyName );
         if( attr == null )
            continue;
         properties.add( new AttributeProperty( RestProperty.addPrefix( "change", prop ), valueOf( attr, process.getAttributeDef( synergyName ) ) ) );
      }
      return new RestCr( RestUrls.forCr( userInfo, crid ), properties, crid );
   }

   private static Object valueOf( FormAttribute attr, AttributeDefinition def )
   {
      String type = def.getType();
      if( ( "date".equals( type ) || "time".equals( type ) ) && attr.getDate() != null )
         return attr.getDate();
      if( "boolean".equals( type ) && attr.getValue() != null && attr.getValue().length() > 0 )
         return Boolean.valueOf( attr.getValue() );
      return attr.getValue() == null ? "" : attr.getValue();
   }

   /**
    * The CRs in the order of the CVs; CVs without form data are skipped.
    */
   public List<RestCr> asRestCrs( UserInfo userInfo, List<CV> cvs, FormData data, List<String> props, CrProcess process )
   {
      return asRestCrsWithScores( userInfo, cvs, data, null, props, process, null );
   }

   /**
    * As asRestCrs; with scores each CR also gets its score under the score property.
    */
   public List<RestCr> asRestCrsWithScores( UserInfo userInfo, List<CV> cvs, FormData data, Map<CV, Integer> scores,
         List<String> props, CrProcess process, String scoreProperty )
   {
      Map<String, FormAttributed> byCvid = Generic.hashMap( data.size() );
      for( FormAttributed item : Collections.<FormAttributed>list( data.enumValues() ) )
      {
         FormAttribute cvid = item.getAttribute( "cvid" );
         if( cvid != null )
            byCvid.put( cvid.getValue(), item );
      }
      List<RestCr> result = Generic.arrayList( cvs.size() );
      for( CV cv : cvs )
      {
         FormAttributed item = byCvid.get( String.valueOf( cv.getCvid() ) );
         if( item == null )
         {
            log.debug( "No attributes for CV " + cv.getCvid() );
            continue;
         }
         RestCr cr = asRestCr( userInfo, item, props, process );
         if( scores != null && scores.get( cv ) != null )
            cr.addAttribute( new AttributeProperty( scoreProperty, scores.get( cv ) ) );
         result.add( cr );
      }
      return result;
   }

   /**
    * The form attribute for a property value sent by a client. Date attributes take xsd:dateTime
    * text (400 otherwise), an empty value clears.
    */
   public FormAttribute asFormAttribute( String property, String value, CrProcess process ) throws RestException
   {
      String synergyName = renamer.toSynergy( property );
      String type = process.getAttributeDef( synergyName ).getType();
      if( ( "date".equals( type ) || "time".equals( type ) ) && value.length() > 0 )
      {
         Date date = DateUtils.fromAnyXsdDateOrTime( value );
         if( date == null )
            throw new RestException( HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName( "52_patch" ).getResourceString( "dateXNotIso" ) );
         return new FormAttribute( synergyName, date );
      }
      return new FormAttribute( synergyName, value, false );
   }

   /**
    * The form attribute for a literal property of a resource read from a request body.
    */
   public FormAttribute asFormAttribute( AttributeProperty property, CrProcess process ) throws RestException
   {
      Object value = property.value();
      if( value instanceof Date )
         return new FormAttribute( renamer.toSynergy( property.name() ), (Date) value );
      return asFormAttribute( property.name(), String.valueOf( value ), process );
   }
}

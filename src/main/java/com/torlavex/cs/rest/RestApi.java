/*
 * Carries out REST operations on change requests by calling the CommonApi it wraps, turning
 * checked failures into RestException with an HTTP status and, where a target is known, a URL.
 * Property names arrive in prefixed form and become lifecycle attribute names through
 * RenameProperties. The attribute definition then decides whether links are local relationships,
 * read through getLocalLinks, or remote links stored serialized in one attribute value. Subclasses
 * supply showCr and getLocalLinks, and getRemoteLinks calls showCr to expand link targets. On
 * writes, the crstatus form attribute is used as a transition or submit state rather than stored
 * as a value.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.api.PartialModifyException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Interface to the library api.
 */
@Version("%full_filespec: RestApi.java,32.1.1.1.29:java:W#2 %")
public abstract class RestApi
{
	private static final Logger log = Logger.getLogger( RestApi.class );

   private final CommonApi common;
   
   
   public RestApi( CommonApi common )
   {
      this.common = common;
   }
   

   /**
    * Reads each CR's change:cvid attribute as a String and parses it as a decimal integer, keeping
    * input order; a non-numeric or null value throws NumberFormatException and a non-String value
    * throws ClassCastException.
    */
   static List<CV> getCvids( List<RestCr> crs )
   {
   	List<CV> cvid_list = Generic.arrayList( crs.size() );
      for( RestCr cr : crs )
      {
         String cvid = (String) cr.getAttribute( "change:cvid" ).value();
         CV cv = new CV( Integer.valueOf( cvid ) );
         cvid_list.add( cv);
      }
      
      return cvid_list;
   }
   
   
   /**
    * Loads one CR for a response, with properties expanded as the nested expand map asks;
    * getRemoteLinks calls it for each link target it must expand.
    */
   abstract RestCr showCr( UserInfo ui, String crid, Map<String, Map> expand, CrProcess process ) throws RestException;

   
   /**
    * Check order matters: a private definition is refused with 403 before its kind is looked at.
    * Relationships go to getLocalLinks with the prefixed name, remote links to getRemoteLinks, a
    * synthetic definition of neither kind gives an empty list, and any other attribute is a 409.
    */
   List<LinkProperty> getLinks( UserInfo userInfo, String crid, String propertyName, Map<String, Map> expand, CrProcess process, RenameProperties renameProperties ) 
      throws RestException
   {
      // fetch the definition for the attribute, so we can decide whether 
      // the links are local relationships or remote links.
      String synergyName = renameProperties.toSynergy( propertyName );

      AttributeDefinition adef = PropertySifter.attributeDef( synergyName, propertyName, process );
      if (PropertySifter.isPrivateAttributeDef( adef ))
         throw new RestException( HttpServletResponse.SC_FORBIDDEN, StringBundle.forName( "52_patch" ).getResourceString( "reservedPropertyX", propertyName ) );
      else if( adef.isRelationship() )
         return getLocalLinks( userInfo, crid, propertyName, expand, process );
      else if( adef.isRemoteLink() )
         return getRemoteLinks( userInfo, crid, propertyName, expand, process, renameProperties );
      else if( adef.isSynthetic() )
      {      
      	if( log.isTraceEnabled() )
      		log.trace( "Requested synthetic relationship: " + propertyName + ". Not defined in lifecycle." );
      	
      	return Collections.emptyList();
      }

      throw new RestException( HttpServletResponse.SC_CONFLICT, StringBundle.forName( "52_patch" ).getResourceString( "propertyXNotLink", propertyName ) );
   }
   
   
   List<LinkProperty> getRemoteLinks( UserInfo userInfo, String crid, String propertyName, Map<String, Map> expand, CrProcess process, RenameProperties renameProperties ) 
      throws RestException
   {
      List<Link> link_given = getRemoteLinksNoProperties( userInfo, crid, propertyName, renameProperties, process );
      List<LinkProperty> rel_props = Generic.arrayList( link_given.size() );
      for( Link link : link_given )
      {
         RestCr other_cr;
         // With no expansion or only the default one, the target is a stub holding just URL and
         // label, so nothing is fetched; any other expand map loads the target through showCr with
         // the same map, so expansion nests.
         if( expand.isEmpty() || expand.equals( PropertyParser.DEFAULT ) )
            other_cr = new RestCr( link.getUrl(), Collections.<LinkProperty>emptyList(), link.getLabel() );
         else
         {
            // Only local targets can be loaded, so a single remote link fails the whole request
            // with 400.
            if( !link.isLocal() )
               throw new RestException( HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName( "52_patch" ).getResourceString( "cannotFollowRemoteLinkXToUrlX", propertyName, link.getUrl().toString() ) );
            
            String remoteCrid = RestUrls.extractLocalCrid( link.getUrl() );
            other_cr = showCr( userInfo, remoteCrid, expand, process );
         }
         
         // Each link is wrapped with the fixed string change, the prefixed property name, the
         // target and the link label, in stored order.
         rel_props.add( new LinkProperty( "change", propertyName, other_cr, link.getLabel() ) );
      }
      
      return rel_props;
   }
   
   
   /**
    * Uses the bundle label built from the id and the problem_synopsis value when the item has that
    * attribute, otherwise the bare id.
    */
   static String formatLocalCrLabel( String obj_id, FormItem item )
   {
      String label;
      if( item.hasAttribute( "problem_synopsis" ) )
         label = StringBundle.forName( "52_patch" ).getResourceString( "crXSynopsisXLabel", obj_id, item.getAttribute( "problem_synopsis" ).getValue() );
      else 
         label = obj_id;
      return label;
   }

           
   /**
    * Stripping runs before crstatus is removed, so a crstatus equal to the stored status is
    * dropped there and the call becomes a plain modify, not a transition. IdException maps to 404;
    * both modify failures map to 409 with the CR URL.
    */
   public void setAttributes( UserInfo user_info, String crid, FormData data, CrProcess crProcess ) throws RestException
   {
      try
      {
         // strip out attributes that do not need to be transferred to the server
         stripAttributesWithSameValueInDatabase( user_info, crid, data, crProcess );
         
         // perform a transition or simple modify
         FormAttribute crstatus = data.removeAttribute( "crstatus" );
         if( crstatus == null ) // modify
            common.setAttributes( user_info, crid, data );
         else // perform a transition
            ServiceLocator.transitionService().transition( user_info, crid, crstatus.getValue(), data, crProcess );
      }
      catch (IdException e)
      {
         throw new RestException( HttpServletResponse.SC_NOT_FOUND, e );
      }
      catch (PartialModifyException e)
      {
         throw new RestException( HttpServletResponse.SC_CONFLICT, e, RestUrls.forCr( user_info, crid ) );
      }
      catch (ModifyException e)
      {
         throw new RestException( HttpServletResponse.SC_CONFLICT, e, RestUrls.forCr( user_info, crid ) );
      }
   }
   
   /**
    * Strips out attributes that do not need to be transferred to the server-side.  Used in setAttributes().
    * @param user_info
    * @param crid
    * @param data
    */
   private void stripAttributesWithSameValueInDatabase( UserInfo user_info, String crid, FormData data, CrProcess crProcess )
   {
      List<String> names = data.getAttributeNameList();
      FormData old_data = common.getAttributes( user_info, crid, names, crProcess );
      
      // Collections.list copies the enumeration into a list first, so removing entries from data
      // inside the loop does not disturb the iteration.
      for (FormAttribute new_attr : Collections.<FormAttribute>list( data.enumValues() ))
      {
         String name = new_attr.getName();
         FormAttribute old_attr = old_data.getAttribute( name );
         // Attributes the server did not return are kept and sent.
         if( old_attr != null )
         {
            String value = new_attr.getValue();
            String old_value = old_attr.getValue();
            // && binds tighter than ||: drop when the values are equal, or when the new value is
            // false and the stored one is empty; a new empty value over a stored false is kept.
            if( old_value.equals( value ) || value.equals( Boolean.FALSE.toString() ) && old_value.isEmpty() )
               data.removeAttribute( name );
         }
      }
   }

   /**
    * Passing no default makes submitCrToState fall back to the process's primary submit state.
    */
   public String submitCr( UserInfo user_info, FormData data, CrProcess crProcess ) throws RestException
   {
      return submitCrToState( user_info, data, null, crProcess );
   }
   
   /**
    * Submits a change request to the state given by the 'crstatus' form attribute.
    * If the form attribute does not exist, we use the secondary submit state passed in EXCEPT
    *  when that value is null, in which case we find the primary submit state.
    * @param user_info
    * @param data
    * @param def_state -- the secondary default state if 'crstatus' is not in the form data
    * @return the result of the submit call
    * @throws RestException
    */
   public String submitCrToState( UserInfo user_info, FormData data, String def_state, CrProcess crProcess ) throws RestException
   {
      // crstatus is removed so it is not sent as an ordinary attribute. The state is its value,
      // else def_state, else the primary submit state; if none is found, the result is a 409
      // pointing at the home page.
      FormAttribute crstatus = data.removeAttribute( "crstatus" );
      String submit_state_name = crstatus != null ? 
      		crstatus.getValue() : 
      			def_state;
      
      if( submit_state_name == null )
         submit_state_name = crProcess.getPrimarySubmitState();
      
      // if we don't have a transition, we are stumped...
      if( submit_state_name == null )
      {
         URI home_url = getRelativeHomeUrl( user_info );
         throw new RestException( HttpServletResponse.SC_CONFLICT, PTUtility.getStringProvider().getResourceString( "missingRequiredAttributeX", "crstatus" ), home_url );
      }
      else
      {
         try
         {
            return common.submit( user_info, submit_state_name, data );
         }
         catch (Exception e)
         {
            // Any exception from submit, including unchecked ones, becomes a 409 through
            // wrapSubmitException.
            throw wrapSubmitException( user_info, e, crstatus, crProcess );
         }
      }
   }

   
   /**
    * @return the frameset loader URL under the context root, carrying the user's token.
    */
   private URI getRelativeHomeUrl ( UserInfo user_info )
   {
       // Example: context root /cs and token abc give
       // /cs/framesetLoader.do?frameName=panelAndDialog&token=abc.
       return URI.create( PTUtility.getContextRoot() + '/' + "framesetLoader.do" + '?'
         + "frameName" + '=' + "panelAndDialog" + '&'
         + "token" + '=' + user_info.getToken() );
   }
   

   /**
    * Wraps a submit failure in a RestException that points to the submit dialog
    * when the submit transition can be found.
    */
   private static RestException wrapSubmitException ( UserInfo user_info, Exception e, FormAttribute crstatus, CrProcess crProcess ) throws RestException
   {
      // Returns the exception for the caller to throw. If finding the submit transition fails for
      // any reason, including a null crstatus when the state came from a default, the 409 carries
      // no dialog URL.
      RestException rethrow;
      try 
      {
         String transitionName = crProcess.getTransitionForSubmit( crstatus.getValue() ).getName();
         URI uri = RestUrls.forSubmitDialog( user_info, transitionName );
         rethrow = new RestException( HttpServletResponse.SC_CONFLICT, e, uri );
      }
      catch (Exception dont_care)
      {
         rethrow = new RestException( HttpServletResponse.SC_CONFLICT, e );
      }
      return rethrow;
   }


   /**
    * Only ModifyException is translated, to 409; other exceptions from adminDelete propagate
    * unchanged.
    */
   public void deleteCr( UserInfo user_info, String crid ) throws RestException
   {
      try
      {
         common.adminDelete( user_info, crid );
      }
      catch (ModifyException e)
      {
         throw new RestException( HttpServletResponse.SC_CONFLICT, e );
      }
   }

   
   /**
    * Unlike getLinks, this reads the definition directly and passes the internal name to the
    * helpers. It has no synthetic branch, so a definition that getLinks answers with an empty list
    * is refused here with 409.
    */
   public void replaceLinks(UserInfo user_info, String crid,
         String propertyName, List<Link> links, RenameProperties renameProperties,
         CrProcess crProcess) throws RestException
   {
      String synergyName = renameProperties.toSynergy( propertyName );

      // fetch the definition for the attribute, so we can decide whether 
      // the links are local relationships or remote links.
      AttributeDefinition adef = crProcess.getAttributeDef( synergyName );
      if (PropertySifter.isPrivateAttributeDef( adef ))
         throw new RestException( HttpServletResponse.SC_FORBIDDEN, StringBundle.forName( "52_patch" ).getResourceString( "reservedPropertyX", propertyName ) );
      else if( adef.isRelationship() )
         replaceLocalLinks( user_info, crid, synergyName, links, crProcess );
      else if( adef.isRemoteLink() )
         replaceRemoteLinks( user_info, crid, synergyName, links );
      else
      	throw new RestException( HttpServletResponse.SC_CONFLICT, StringBundle.forName( "52_patch" ).getResourceString( "propertyXNotLink", propertyName ) );
   }


   void replaceRemoteLinks( UserInfo user_info, String crid, String synergyName, List<Link> links ) throws RestException
   {
      FormData form_data = new FormData();
      // The whole list is serialized into one attribute value, which replaces the stored value in
      // a single setAttributes call.
      FormAttribute new_attr = new FormAttribute( synergyName, OslcLinkMarshaller.toString( links ), false );
      form_data.addAttribute( new_attr);
      try
      {
         common.setAttributes( user_info, crid, form_data );
      }
      catch (PartialModifyException e)
      {
         throw new RestException( HttpServletResponse.SC_CONFLICT, e.getMessage() );
      }
      catch (ModifyException ex)
      {
         // Only the plain modify failure is logged; both failures return 409 with the message text
         // alone.
         log.warn( "The link '" + synergyName + "' cannot be modifed on CR " + crid + " in its current state. " + ex.getMessage() );
         throw new RestException( HttpServletResponse.SC_CONFLICT, ex.getMessage() );
      }
      
      
   }


   /**
    * All current relations are removed before any new one is added, so a failure while adding
    * leaves only the links added so far.
    */
   private void replaceLocalLinks( UserInfo user_info, String crid, String synergyName, List<Link> links, CrProcess crProcess ) throws RestException
   {
      // removing all existing links
      List<String> attr_name_list = Collections.singletonList( "problem_number" );
      // Only problem_number is requested, since the loop below uses just the keys of the result as
      // related CR ids.
      FormData all_related_from = common.getRelatedFrom( user_info, crid, synergyName, attr_name_list, crProcess );
      try
      {
         for( String local_crid : Collections.list( all_related_from.enumKeys() ) )
            common.unrelate( user_info, crid, local_crid, synergyName );
      }
      catch (ModifyException e)
      {
         throw new RestException( HttpServletResponse.SC_CONFLICT, e, RestUrls.forCr( user_info, crid ) );
      }

      addLocalLinks( user_info, crid, synergyName, links );
   }

   
   List<Link> getRemoteLinksNoProperties( UserInfo user_info, String crid, String propertyName, RenameProperties renameProperties, CrProcess crProcess )
   {
      // remote links are stored serialized in the attribute value
      String synergyName = renameProperties.toSynergy( propertyName );
      List<String> attr_name_list = Collections.singletonList( synergyName );
      FormData form_data = common.getAttributes( user_info, crid, attr_name_list, crProcess );
      FormAttribute attr = form_data.getAttribute( synergyName );
      // A missing attribute means no links, returned as an empty list rather than an error.
      if( attr == null )
      	return Collections.emptyList();
      
      String value = attr.getValue();
      return OslcLinkMarshaller.fromString( value );
   }
   
      
   /**
    * Relates the links one by one in list order; the first ModifyException stops the loop with 409
    * and leaves the relations already made in place.
    */
   void addLocalLinks( UserInfo user_info, String crid, String synergyName, List<Link> links ) throws RestException
   {
      try
      {
         for( Link link : links )
         {
            String local_crid = RestUrls.extractLocalCrid( link.getUrl() );
            common.relate( user_info, crid, local_crid, synergyName );
         }
      }
      catch (ModifyException e)
      {
         throw new RestException( HttpServletResponse.SC_CONFLICT, e, RestUrls.forCr( user_info, crid ) );
      }
   }

   
   /**
    * Receives the prefixed property name, not the internal one, together with the expand map to
    * apply to the targets.
    */
   abstract List<LinkProperty> getLocalLinks(UserInfo user_info, String crid, String propertyName, Map<String, Map> mapExpand, CrProcess crProcess) throws RestException;



}

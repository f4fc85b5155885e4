/*
 * Serves CRs, queries and links for the OSLC CM 1.0 API by combining helpers. The sifter expands
 * the requested properties and splits them into underlying attributes, attribute and user
 * properties, and link properties. Common fetches values under the underlying names that
 * RenameProperties.V1 gives, and convert turns them into RestCr objects. Link properties are
 * filled per CR through the inherited getLinks, and queries are paged before any attributes are
 * fetched.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.query.InvalidQuerySyntax;
import com.ibm.rational.cm.rest.query.ast.Node;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.ast.Term;
import com.ibm.rational.cm.rest.query.impl.SimpleQueryParser;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * The OSLC CM 1.0 rest api: CRs with their V1 property names, simple queries (oslc_cm.query) and
 * links.
 */
public class RestApi1 extends RestApi
{
   private final RestQueryUtil queryUtil;
   private final CommonApi common;
   private final RestConverter convert;
   private final PropertySifter sift;

   public RestApi1( RestQueryUtil queryUtil, CommonApi common, RestConverter convert, PropertySifter sift )
   {
      super( common );
      this.queryUtil = queryUtil;
      this.common = common;
      this.convert = convert;
      this.sift = sift;
   }

   /**
    * The CR with the requested attributes (user attributes as plain values) and links.
    */
   @Override
   public RestCr showCr( UserInfo userInfo, String crid, Map<String, Map> props, CrProcess process ) throws RestException
   {
      PropertySifter.Sifted sifted = sift.expandAndSift( props, process );
      FormData data = common.getAttributes( userInfo, crid, RenameProperties.V1.toSynergy( sifted.underlyingAttributes() ), process );
      RestCr cr = convert.asRestCr( userInfo, data, sifted.attributeAndUserProps(), process );
      // Each link property is a separate lookup, with its own sub-property map passed as the
      // expansion.
      for( Map.Entry<String, Map> entry : sifted.linkProps().entrySet() )
         cr.addLinks( getLinks( userInfo, crid, entry.getKey(), entry.getValue(), process, RenameProperties.V1 ) );
      return cr;
   }

   /**
    * Runs an oslc_cm.query and returns the requested page. A query naming oslc_cm:searchTerms is
    * a full-text search filtered by its other terms. Malformed queries answer 400.
    */
   public Page<RestCr> queryCrsWithSimpleQuery( UserInfo userInfo, String queryString, Map<String, Map> props,
         PageInfo pageInfo, Date modifiedSince, CrProcess process ) throws RestException
   {
      List<CV> cvs;
      try
      {
         // An InvalidQuerySyntax thrown from parsing or from either query helper becomes a 400
         // carrying the exception's message.
         Query query = SimpleQueryParser.parse( queryString );
         if( isFullTextSearch( query ) )
            cvs = Generic.arrayList( queryUtil.doFullTextSearch( userInfo, query ).keySet() );
         else
            cvs = queryUtil.doSimpleQuery( userInfo, query, modifiedSince, process );
      }
      catch (InvalidQuerySyntax e)
      {
         throw new RestException( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
      }
      // Paging is done on the full CV list, so the total count covers every match; for example,
      // page 2 of size 10 takes indices 20 to 29.
      Page<CV> page = Page.getPage( cvs, pageInfo );
      PropertySifter.Sifted sifted = sift.expandAndSift( props, process );
      // An empty page skips the bulk fetch, for example when the page number lies past the last
      // page.
      FormData data = page.results().isEmpty() ? new FormData()
            : common.getBulkCrAttributes( userInfo, page.results(), RenameProperties.V1.toSynergy( sifted.underlyingAttributes() ), process );
      List<RestCr> crs = convert.asRestCrs( userInfo, page.results(), data, sifted.attributeAndUserProps(), process );
      for( RestCr cr : crs )
      {
         for( Map.Entry<String, Map> entry : sifted.linkProps().entrySet() )
            cr.addLinks( getLinks( userInfo, cr.label(), entry.getKey(), entry.getValue(), process, RenameProperties.V1 ) );
      }
      // The converted CRs replace the CVs, while the page number, the page size and the total
      // count stay the same.
      return page.swapResults( crs );
   }

   private static boolean isFullTextSearch( Query query )
   {
      // One searchTerms term among the nodes the query yields makes the whole query a full-text
      // search.
      for( Node n : query )
      {
         if( n instanceof Term && "oslc_cm:searchTerms".equals( ( (Term) n ).getPropertyName() ) )
            return true;
      }
      return false;
   }

   /**
    * Adds the links to the property of the CR at the URL, keeping the links it has.
    */
   public void addLinks( UserInfo userInfo, String crUri, String propertyName, List<Link> links, CrProcess process ) throws RestException
   {
      String crid = RestUrls.extractLocalCrid( URI.create( crUri ) );
      String synergyName = RenameProperties.V1.toSynergy( propertyName );
      // The attribute kind picks the strategy: remote links are read, extended and written back
      // whole, relationships get the new links added, and any other attribute has its value
      // replaced by the given links.
      AttributeDefinition adef = process.getAttributeDef( synergyName );
      if( adef.isRemoteLink() )
      {
         // The existing remote links come first, so the new ones are appended after them.
         List<Link> all = Generic.arrayList( getRemoteLinksNoProperties( userInfo, crid, propertyName, RenameProperties.V1, process ) );
         all.addAll( links );
         replaceLinks( userInfo, crid, propertyName, all, RenameProperties.V1, process );
      }
      else if( adef.isRelationship() )
         addLocalLinks( userInfo, crid, synergyName, links );
      else
         replaceLinks( userInfo, crid, propertyName, links, RenameProperties.V1, process );
   }

   /**
    * The CRs related from the CR by the relationship, each with the requested properties.
    */
   @Override
   List<LinkProperty> getLocalLinks( UserInfo userInfo, String crid, String propertyName, Map<String, Map> expand, CrProcess process ) throws RestException
   {
      PropertySifter.Sifted sifted = sift.expandAndSift( expand, process );
      String relation = RenameProperties.V1.toSynergy( propertyName );
      List<String> attributes = Generic.arrayList( RenameProperties.V1.toSynergy( sifted.underlyingAttributes() ) );
      // problem_number is added when the request lacks it, so every related form carries it.
      if( !attributes.contains( "problem_number" ) )
         attributes.add( "problem_number" );
      FormData forms = common.getRelatedFrom( userInfo, crid, relation, attributes, process );
      List<LinkProperty> result = Generic.arrayList();
      // Each related form becomes a RestCr with the requested properties, wrapped as a link in the
      // change namespace and labeled from its key and form.
      for( String key : Collections.list( forms.enumKeys() ) )
      {
         FormItem item = forms.getItem( key );
         RestCr other = convert.asRestCr( userInfo, item, sifted.attributeAndUserProps(), process );
         result.add( new LinkProperty( "change", propertyName, other, RestApi.formatLocalCrLabel( key, item ) ) );
      }
      return result;
   }
}

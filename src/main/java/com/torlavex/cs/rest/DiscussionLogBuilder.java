/*
 * Collects one comment at a time from the LogBuilder callbacks. A header call closes the comment
 * in progress and opens a new one, and the text calls append to the shared buffer. A comment
 * reaches the discussion only when flushed, on the next header or in finish, so finish must come
 * last or the final comment is lost. Text that arrives before the first header stays in the buffer
 * and is prepended to the first comment's description.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.resources.Discussion;
import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.logbuilder.LogBuilder;

/**
 * Turns the entries of a log attribute into the oslc:Comment resources of its discussion: each
 * note, modification or transition header starts a comment (numbered from 1) whose description is
 * the entry's text.
 */
public class DiscussionLogBuilder implements LogBuilder
{
   private final UserInfo userInfo;
   private final Discussion discussion;
   private final String crId;
   private final String discussionId;
   private int count;
   private String header;
   private final StringBuilder text = new StringBuilder();

   public DiscussionLogBuilder( UserInfo userInfo, Discussion discussion, String crId, String discussionId )
   {
      this.userInfo = userInfo;
      this.discussion = discussion;
      this.crId = crId;
      this.discussionId = discussionId;
   }

   private void startComment( String newHeader )
   {
      flushComment();
      header = newHeader;
   }

   private void flushComment()
   {
      // With no open comment nothing is added, and the buffer is kept as it is.
      if( header == null )
         return;
      // Ids count up from 1 in closing order; for example, the third header's comment gets id 3
      // and a URL ending in that id.
      count++;
      String id = String.valueOf( count );
      GenericRestResource comment = new GenericRestResource( "oslc:Comment",
            RestUrls.forComment( userInfo, crId, discussionId, id ).toString() );
      comment.addProperty( "dcterms:identifier", id );
      comment.addProperty( "dcterms:title", header );
      comment.addProperty( "dcterms:description", text.toString() );
      discussion.addProperty( "oslc:comment", comment );
      header = null;
      text.setLength( 0 );
   }

   public void addNoteHeader( String header )
   {
      startComment( header );
   }

   public void addModificationHeader( String header )
   {
      startComment( header );
   }

   public void addTransitionHeader( String header )
   {
      startComment( header );
   }

   public void beginLogText()
   {
   }

   public void addLogText( String logText )
   {
      // Log lines are joined with newlines, while extended text is appended without a separator.
      if( text.length() > 0 )
         text.append( '\n' );
      text.append( logText );
   }

   public void endLogText()
   {
   }

   public void addToExtendedTextBuffer( String txt )
   {
      text.append( txt );
   }

   public void flushExtendedTextBuffer()
   {
   }

   public String finish()
   {
      flushComment();
      return discussion.getUri();
   }
}

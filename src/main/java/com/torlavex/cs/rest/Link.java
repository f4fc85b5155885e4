package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

import java.net.URI;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Version("%full_filespec: Link.java,5.1.1:java:W#1 %")
@XmlRootElement
public class Link {

  private String label;
  private URI url;

  /**
   * Create a link for use in outbound light-weight links.
   * @param url URL to resource.
   * @param label Display text of link.
   */
  public Link(URI url, String label) {
    // Checked only when assertions are enabled; the private constructor and setUrl can still leave
    // the URL null.
    assert url != null;
    this.url  = url;
    this.label = label;
  }

  /**
   * JAXB requires us to have a no-arg constructor. We don't want anyone
   * creating empty Links so this constructor is private.
   */
  @SuppressWarnings("unused")
  private Link() {
    this.url = null;
    this.label = null;
  }

  /**
   * Sets this links label attribute OSLC supports this method.
   * @param label The new label value.
   */
  public void setLabel(String label){
    this.label = label;
  }

  /**
   * Sets the url attribute for this Link.
   * @param url The new url attribute value.
   */
  public void setUrl(URI url){
    this.url = url;
  }

  /**
   * Returns this Link's label if supported
   * @return The label for this link.
   */
  @XmlElement
  public String getLabel() {
    return label;
  }

  /**
   * Returns this Link's url attribute.
   * @return The url for this link.
   */
  @XmlElement
  public URI getUrl() {
    return url;
  }

  @Override
  public String toString() {
    return label + " " + url.toString();
  }

  /**
   * A URI without a host, such as a relative one, counts as local. Otherwise port, host and scheme
   * must equal this server's and the path must lie under the context root plus "/oslc", e.g.
   * "/cs/oslc/..." for root "/cs". A URL with no explicit port is taken to use its scheme's default port.
   */
  public boolean isLocal() {
    if ( url.getHost() == null ) return true;

    int port = url.getPort() != -1 ? url.getPort() : ("https".equalsIgnoreCase(url.getScheme()) ? 443 : 80);
    return PTUtility.getServerPort() == port &&
           PTUtility.getServerName().equals(url.getHost()) &&
           PTUtility.getServerProtocol().equals(url.getScheme()) &&
           url.getPath().startsWith(PTUtility.getContextRoot() + "/oslc");
  }


   @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((label == null) ? 0 : label.hashCode());
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Link other = (Link) obj;
    if (label == null) {
      if (other.label != null)
        return false;
    } else if (!label.equals(other.label))
      return false;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    return true;
  }
}

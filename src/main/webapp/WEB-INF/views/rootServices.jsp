<%@ page contentType="application/rdf+xml; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><?xml version="1.0" encoding="<c:out value='${encoding}'/>"?>
<rdf:Description xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:dc="http://purl.org/dc/terms/" rdf:about="<c:out value='${aboutUrl}'/>">
  <dc:source rdf:resource="<c:out value='${restUrl}'/>"/>
  <dc:relation rdf:resource="<c:out value='${rqmUrl}'/>"/>
  <dc:publisher rdf:resource="<c:out value='${oauthDomainUrl}'/>"/>
  <dc:requires rdf:resource="<c:out value='${oauthRequestConsumerKeyUrl}'/>"/>
</rdf:Description>

/*
 * Carries SOAP operations over HTTP in two directions, writing and reading XML through token
 * writers and readers, with content attachments framed as DIME or MTOM. On the client side, each
 * public operation records the request and response element names and the caller's context in
 * fields, then calls cReqRespPath. That method POSTs the envelope and request body plus any
 * registered attachments, then unwraps and parses the reply, turning a SOAP fault into a thrown
 * exception. On the server side, sHandleIncomingRequest parses an incoming envelope, picks
 * serializers by the body element's name, authenticates through a callback, runs the engine call
 * under the returned Subject, and writes either the response or a fault. Each call overwrites the
 * per-call fields and later steps read them back, so one instance carries one exchange at a time.
 */
package com.fentanix.apiimpl.wsi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ContentRummager;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.ExecuteChangesResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.GetContentResponse;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.GetObjectResponse;
import com.fentanix.apiimpl.transport.MetadataSearchRequest;
import com.fentanix.apiimpl.transport.MetadataSearchResponse;
import com.fentanix.apiimpl.transport.Request;
import com.fentanix.apiimpl.transport.Response;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.transport.TransportLogger;
import com.fentanix.apiimpl.transport.ejb.EnginePort;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.JarManifest;
import com.fentanix.apiimpl.util.LocaleUtils;
import com.fentanix.apiimpl.util.MemoryThenFileSpillStreamFactory;
import com.fentanix.apiimpl.util.MultipartInputStreamManager;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.XMLHelper;
import com.fentanix.apiimpl.wsi.serialization.Deserializer;
import com.fentanix.apiimpl.wsi.serialization.DeserializerContext;
import com.fentanix.apiimpl.wsi.serialization.Serialization;
import com.fentanix.apiimpl.wsi.serialization.Serializer;
import com.fentanix.apiimpl.wsi.serialization.SerializerContext;
import com.fentanix.apiimpl.wsi.serialization.TokenReader;
import com.fentanix.apiimpl.wsi.serialization.TokenReaderNst;
import com.fentanix.apiimpl.wsi.serialization.TokenWriterNst;
import com.fentanix.apiimpl.wsi.serialization.Util;
import com.fentanix.apiimpl.wsi.serialization.core.ExceptionSerialization;
import com.fentanix.apiimpl.wsi.serialization.core.SoapHeaderSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.ExecuteChangesRequestSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.ExecuteChangesResponseSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.ExecuteSearchRequestSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.ExecuteSearchResponseSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.GetContentRequestSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.GetContentResponseSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.GetObjectsRequestSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.GetObjectsResponseSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.GetSearchMetadataRequestSerialization;
import com.fentanix.apiimpl.wsi.serialization.operation.GetSearchMetadataResponseSerialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.security.auth.Subject;

/**
 * The data and logic for a single web services session, based on HTTP.
 * <p>
 * This class uses the TokenReader and TokenWriter implementations to implement
 * SOAP and WS-I protocols, with optional content attachments sent as DIME or MTOM.
 */
public class ServiceSessionNst extends ServiceSessionWsi {
  /**
   * Shared by all sessions; message strings that cost work to build are only assembled after
   * isDetailTraceEnabled is checked.
   */
  private static final TransportLogger logger = TransportLogger.getLogger (ServiceSessionNst.class, SubSystem.WSI);

  /**
   * Element name of the current request. Each client operation sets it before cReqRespPath, and
   * the server path sets it from the incoming body element. It is used to name the token writer
   * and in error parameters.
   */
  private String requestName = null;
  /**
   * Element name of the expected or produced response. On the server it also selects the engine
   * call in sGetPEA, by reference comparison against the same literals assigned in
   * sHandleIncomingRequest.
   */
  private String responseName = null;
  /**
   * Collects the attachments that serializers register through registerAttachment, and writes them
   * after the root part in bCloseSoapEnvelopeAndWriteAttachments. It also supplies the unique
   * piece and the content IDs for the multipart streams.
   */
  private final AttachmentHelperNst aHelper = new AttachmentHelperNst ( );
  /**
   * Set again on every call to bInputStreamBasedOnContentType, and true only for a multipart
   * content type. On the server it makes the response multipart as well.
   */
  private boolean requestWasMultipart = false;
  /**
   * Recorded only while reading an incoming request. When set, it takes precedence in
   * bSoapEnvelopeNS, so the response or fault uses the same envelope namespace as the request.
   */
  private String noticedSoapEnvelopeNamespace = null;
  /**
   * When true, the envelope is neither started nor closed and the streams are not closed. The
   * value is also handed to each SerializerContext.
   */
  private boolean isForTracing = false;
  /**
   * Set only when the incoming content is multipart or DIME, and stays null for plain XML.
   * getContentInputStream reads attachments through it, so it must outlive the root-part parsing.
   */
  private MultipartInputStreamManager mism = null;
  /**
   * On the client, the caller's context, used for the SOAP headers. On the server, the context
   * built from the incoming headers and passed to every engine call.
   */
  private ClientCallContext optionalCCC = null;
  /**
   * Impersonation data returned by the authenticator callback. sCreateCCCBasedOnSoapHeaders copies
   * it into the call context, and the ExecuteChanges upload temporarily clears and restores it.
   */
  private ImpersonationToken impToken = null;
  /**
   * Kept per instance because SimpleDateFormat holds mutable state. Locale.US keeps the day and
   * month names in English whatever the default locale is.
   */
  private final SimpleDateFormat httpDateFormat = new SimpleDateFormat ("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
  {
    // GMT makes the Z pattern render the zone offset as +0000 in the Date request header.
    httpDateFormat.setTimeZone (TimeZone.getTimeZone ("GMT"));
  }

  /**
   * The uri is the endpoint that cOpenHttpConnection later parses through getUri.
   */
  public ServiceSessionNst (final String uri) {
    super (uri);
    // Empty
  }
  /**
   * Records the context and element names, then delegates to cReqRespPath. The cast relies on
   * ExecuteChangesResponseSerialization producing an ExecuteChangesResponse.
   */
  @Override @SuppressWarnings ("unused")
  public final ExecuteChangesResponse executeChanges (final ConnectionImpl ceConn, final ExecuteChangesRequest request,
                                                      final ArrayList uploadHandles,
                                                      final ClientCallContext optionalClientCallContext) {
    optionalCCC = optionalClientCallContext;
    requestName = "ExecuteChangesRequest";
    responseName = "ExecuteChangesResponse";
    return (ExecuteChangesResponse) cReqRespPath (request, ceConn,
        ExecuteChangesRequestSerialization.INSTANCE, ExecuteChangesResponseSerialization.INSTANCE);
  }
  /**
   * Same pattern as executeChanges: the fields are set first because cReqRespPath and the token
   * writer and reader read them.
   */
  @Override
  public final SearchResponse executeSearch (final ConnectionImpl ceConn, final SearchRequest request,
                                             final ClientCallContext optionalClientCallContext) {
    optionalCCC = optionalClientCallContext;
    requestName = "ExecuteSearchRequest";
    responseName = "ExecuteSearchResponse";
    return (SearchResponse) cReqRespPath (request, ceConn, ExecuteSearchRequestSerialization.INSTANCE,
                    ExecuteSearchResponseSerialization.INSTANCE);
  }
  /**
   * Sets the context and names for GetContent and delegates. Any attachment content in the reply
   * is read later through getContentInputStream.
   */
  @Override @SuppressWarnings ("unused")
  public final GetContentResponse getContent (final ConnectionImpl ceConn, final GetContentRequest request,
                                             final Long contentSize, final ClientCallContext optionalClientCallContext) {
    optionalCCC = optionalClientCallContext;
    requestName = "GetContentRequest";
    responseName = "GetContentResponse";
    return (GetContentResponse) cReqRespPath (request, ceConn, GetContentRequestSerialization.INSTANCE, GetContentResponseSerialization.INSTANCE);
  }
  /**
   * Sets the context and names for GetObjects and delegates, using the GetObjects serialization
   * pair.
   */
  @Override @SuppressWarnings ("unused")
  public final GetObjectResponse getObjects (final ConnectionImpl ceConn, final GetObjectRequest request,
                                             final ClientCallContext optionalClientCallContext) {

    optionalCCC = optionalClientCallContext;
    requestName = "GetObjectsRequest";
    responseName = "GetObjectsResponse";
    return (GetObjectResponse) cReqRespPath (request, ceConn, GetObjectsRequestSerialization.INSTANCE, GetObjectsResponseSerialization.INSTANCE);
  }
  /**
   * Sets the context and names for GetSearchMetadata and delegates, using the metadata search
   * serialization pair.
   */
  @Override @SuppressWarnings ("unused")
  public final MetadataSearchResponse getSearchMetadata (final ConnectionImpl ceConn, final MetadataSearchRequest request,
                                                         final ClientCallContext optionalClientCallContext) {
    optionalCCC = optionalClientCallContext;
    requestName = "GetSearchMetadataRequest";
    responseName = "GetSearchMetadataResponse";
    return (MetadataSearchResponse) cReqRespPath (request, ceConn, GetSearchMetadataRequestSerialization.INSTANCE,
                    GetSearchMetadataResponseSerialization.INSTANCE);
  }
  /**
   * Runs one client round trip in two phases. First it serializes: it opens the connection, writes
   * the envelope and request, then the attachments, and closes the request body. Then it
   * deserializes: it reads the reply, skips the envelope, handles a fault, and decodes the body.
   * Serialization failures are wrapped with the request name. Deserialization failures are wrapped
   * with the response name and the reader's current path.
   */
  private final Response cReqRespPath (final Request request, final ConnectionImpl ceConn,
                                       final Serialization ser, final Serialization deser) {
    // Initializations
    final int attachmentBindingType = super.getBinding ( ).getType ( );
    // True when the request holds content attachments for this binding type. Only the MTOM stream
    // receives it; the DIME branch in cInitHttpConnection ignores it.
    final boolean needsMultipartFormat = ContentRummager.requestCarriesContentAttachments (request, attachmentBindingType);

    // Start serialization
    SerializerContext sCtx;
    HttpURLConnection http;
    TokenReaderNst tokR;
    try {
      if (logger.isDetailTraceEnabled ( )) {
        // The identity hash lets traces from concurrent sessions be told apart.
        logger.traceDetail ("Serialize " + requestName + "/" + responseName + " using ServiceSessionNst@" + Integer.toHexString (System.identityHashCode (this)));
      }
      // Open the HTTP connection, and wrap the output stream in a MultipartOutputStream object
      http = cOpenHttpConnection ( );
      // Sets the headers and connects. The Content-Type header is taken from the stream here, so
      // the framing must be fixed before any body bytes are written.
      final MultipartOutputStream moStr = cOpenMultipartOutputStream (http, ceConn, needsMultipartFormat, attachmentBindingType);

      // Write the root part
      moStr.startRootPart ( );

      // Set up necessary prefixes like "xop" and "dime" plus further setup
      final TokenWriterNst tokW = new TokenWriterNst (this, moStr, requestName);
      // The WSDL service namespace. It goes to the SerializerContext, and the DeserializerContext
      // later gets it back through getWsdlNamespace.
      final String namespaceURI = super.getBinding ( ).getServiceName ( ).getNamespaceURI ( );

      // Start writing to the root part
      bSetNamespacePrefixes (tokW);
      try {
        // The first argument is true on this client path and false in sPrepareToSerializeResponse
        // on the server path.
        sCtx = new SerializerContext (true, namespaceURI, tokW, isForTracing);
      } catch (EngineRuntimeException e) {
        throw e;  // Throwable catch is crafted but ERE OK
      } catch (Throwable t) {
        // Non-engine throwables, such as errors during context setup, are turned by ereOrIoeS into
        // an exception that carries the request name.
        throw Util.ereOrIoeS (t, new String[] { requestName });
      }
      // The writer needs the back-reference before the first element is written.
      tokW.setSerializerContext (sCtx);

      // Write the SOAP envelope if required
      if (! isForTracing) {
        // With isRequest true, this writes the Localization, Security and ApiContext headers and
        // leaves Envelope and Body open.
        bStartXmlDocument (optionalCCC, tokW, true, sCtx);
      }
      // The request element is named after the operation, for example ExecuteSearchRequest.
      sCtx.enterElement (requestName);

      // Finally, serialize the domain request object
      ser.serialize (request, sCtx);

      // End the SOAP envelope
      bCloseSoapEnvelopeAndWriteAttachments (moStr, tokW, attachmentBindingType, sCtx, false);
      // Makes tokR definitely assigned for the second try block, and null until the reader exists,
      // so an early read failure reports the path as <initialization>.
      tokR = null;
    } catch (EngineRuntimeException e) {
      throw e;  // Throwable catch is crafted but ERE OK
    } catch (Throwable t) {
      throw Util.ereOrIoeS (t, new String[] { requestName });
    }

    // Begin deserialization
    try {
      if (logger.isDetailTraceEnabled ( )) {
        // The same identity hash as the serialize trace, so the two phases of one round trip can
        // be paired.
        logger.traceDetail ("Deserialize " + requestName + "/" + responseName + " using ServiceSessionNst@" + Integer.toHexString (System.identityHashCode (this)));
      }
      // Open the HTTP response and wrap it in a DeserializerContext
      InputStream iStr = cOpenHttpResponse (http);
      // Client-side context: it carries the connection, the WSDL namespace and the original
      // request for the response deserializer.
      final DeserializerContext dCtx = new DeserializerContext (ceConn, true, sCtx.getWsdlNamespace ( ), request);
      // The reader is named after the response, so parse errors name the expected element.
      tokR = new TokenReaderNst (this, iStr, responseName);
      // Links the context to the reader, so later nextToken calls on the context pull tokens from
      // this reader.
      dCtx.setTokenReader (tokR);

      // Start reading the response
      bReadPastSoapEnvelope (dCtx, tokR, false);
      // bReadPastSoapEnvelope leaves the reader on the first element inside Body. A Fault there
      // means the server returned a SOAP fault. cDeserializeSoapFault always throws, so the body
      // is only deserialized as a response when no fault came back.
      if ("Fault".equals (tokR.getLocalName ( ))) {
        cDeserializeSoapFault (dCtx, tokR);
      }
      // The null first argument asks the deserializer to build a new object from the current
      // token.
      final Response response = (Response) deser.deserialize (null, dCtx);
      return response;
    } catch (EngineRuntimeException e) {
      throw e;  // Throwable catch is crafted but ERE OK
    } catch (Throwable t) {
      // A reader path such as Envelope/Body/ExecuteSearchResponse locates where parsing failed.
      final String path = (tokR == null) ? "<initialization>" : tokR.getPath ( );
      throw Util.ereOrIoeD (t, new String[] { responseName, path });
    }
  }
  /**
   * Registers fixed prefixes for the XOP, DIME reference and schema namespaces before any element
   * is written. The client request and the server response both call this, so the serializers see
   * the same prefixes in either direction.
   */
  private void bSetNamespacePrefixes (final TokenWriterNst tokW) {
    tokW.setPrefixForNamespace ("xop", "http://www.w3.org/2004/08/xop/include");
    tokW.setPrefixForNamespace ("dime", "http://schemas.xmlsoap.org/ws/2002/04/reference/");
    tokW.setPrefixForNamespace ("fn40", "http://www.fentanix.com/ns/fnce/2006/11/ws/schema");
    tokW.setPrefixForNamespace ("fn40m", "http://www.fentanix.com/ns/fnce/2006/11/ws/MTOM/schema");
    tokW.setPrefixForNamespace ("fn40d", "http://www.fentanix.com/ns/fnce/2006/11/ws/DIME/schema");
    tokW.setPrefixForNamespace ("fn35", "http://www.fentanix.com/ns/fnce/2005/02/ws/schema");
    tokW.setPrefixForNamespace ("fn35d", "http://www.fentanix.com/ns/fnce/2005/02/ws/DIME/schema");
  }
  /**
   * Any failure other than an engine exception becomes API_UNABLE_TO_USE_CONNECTION, naming the
   * connection's URI.
   */
  private MultipartOutputStream cOpenMultipartOutputStream (final HttpURLConnection http, final ConnectionImpl ceConn,
                                                            final boolean needsMultipartFormat, final int attachmentBindingType) {
    try {
      final MultipartOutputStream moStr = cInitHttpConnection (http, ceConn, needsMultipartFormat, attachmentBindingType);
      return moStr;
    } catch (EngineRuntimeException e) {
      throw e;  // Throwable catch is crafted but ERE OK
    } catch (Throwable t) {
      throw new EngineRuntimeException (t, ExceptionCode.API_UNABLE_TO_USE_CONNECTION, new String [] { ceConn.getURI ( ) });
    }
  }
  /**
   * Ends a message in a required order. It closes the two innermost open elements, ends and closes
   * the XML writer, then ends the root part. It then writes and clears any attachments and closes
   * the multipart stream, which ends the HTTP body. On the client, the response can only be read
   * after that close. With isForTracing set, none of this happens.
   */
  private final void bCloseSoapEnvelopeAndWriteAttachments (final MultipartOutputStream moStr, final TokenWriterNst tokW,
                                                            final int attachmentBindingType, final SerializerContext sCtx,
                                                            final boolean isFault) throws IOException {
    if (! isForTracing) {
      // Wrap up the SOAP envelope
      sCtx.leaveElement ( );
      sCtx.leaveElement ( );
      // The document must end before the root part ends, so that all XML lands in the root part
      // rather than after it.
      tokW.endDocument ( );
      if (isFault) {
        moStr.flush ( );    // Flush buffered output
      }
      tokW.close ( );

      // Close that root part
      final boolean thereAreAttachments = aHelper.thereAreAttachments ( );
      // Passes whether attachment parts follow, so the stream can close the root part to suit.
      moStr.endRootPart (thereAreAttachments);
      logger.traceDetail ("SOAP /Envelope done");
      try {
        if (thereAreAttachments) {
          // The attachments registered during serialization go out after the root part. Clearing
          // them leaves the helper empty for the next message.
          aHelper.spillAndClearAttachments (moStr, attachmentBindingType);
        }
        if (isFault) {
          moStr.flush ( );    // Flush buffered output
        }
        // On the client this ends the POST body. On the server it ends the response stream passed
        // in by the host.
        moStr.close ( );
        logger.traceDetail ("HTTP outputStream closed");
      } catch (EngineRuntimeException e) {
        throw e;  // Throwable catch is crafted but ERE OK
      } catch (IOException e) {
        throw Util.ereOrIoeS (e, new String[] { requestName });
      }
    }
  }
  /**
   * Configures a POST with output enabled, chunked streaming and timeouts. It then chooses DIME
   * framing for binding type 1 or MTOM otherwise, sets the User-Agent, Date and Content-Type
   * headers, connects, and attaches the HTTP output to the framing stream.
   */
  private final MultipartOutputStream cInitHttpConnection (final HttpURLConnection http, final ConnectionImpl ceConn,
                                                           final boolean needsMultipartFormat,
                                                           final int bindingType) throws IOException {
    // Set up the ouput connection
    http.setRequestMethod ("POST");
    http.setDoOutput (true);
    try {
      // The default of -1 is passed to setChunkedStreamingMode, which treats values of zero or
      // less as its own default chunk length. Chunked mode lets the body stream without a
      // Content-Length known in advance.
      final int chunkSize = ConfigValueLookup.getValueAsInt (ConfigValueLookup.WSI_HTTP_CHUNK_SIZE, -1);
      http.setChunkedStreamingMode (chunkSize);

      // Only supported on Java 5 or later
      http.setConnectTimeout (ClientOperation.getConnectionTimeout (ceConn));
      // The same configured value serves as both the connect and the read timeout.
      http.setReadTimeout (ClientOperation.getConnectionTimeout (ceConn));
    } catch (Throwable t) {
      // Any throwable from the chunking or timeout calls is only traced, and the request goes on
      // with the connection's defaults.
      logger.traceDetail ("Some methods are only available in Java 5 or later (performance only): " + t);
    }

    // Binding type 1 is DIME, everything else goes as MTOM
    final String contentIdZero = aHelper.computeContentId (0, bindingType);
    final MultipartOutputStream moStr;
    switch (bindingType) {
      case 1:
        // The DIME stream gets the root content ID now; its output stream is attached at the end
        // of this method.
        moStr = new DimeOutputStream (null, 2000, contentIdZero);
        break;
      default:
        // The MTOM stream gets the helper's unique piece, the root content ID and the multipart
        // decision. Its last argument, a request content type, is null on this client path.
        moStr = new MtomOutputStream (aHelper.getUniquePiece ( ), contentIdZero, needsMultipartFormat, null);
        break;
    }

    // HTTP header variations forced by SOAP
    http.setRequestProperty ("User-Agent", bGetUserAgentString ( ));
    http.setRequestProperty ("Date", httpDateFormat.format (new Date ( )));
    // Taken from the framing stream, so the header matches how the body is framed.
    http.setRequestProperty ("Content-Type", moStr.getRequestContentType ( ));
    if (logger.isDetailTraceEnabled ( )) {
      logger.traceDetail ("HTTP request properties " + http.getRequestProperties ( ));
    }

    // Get output and wrap it
    OutputStream oStr = null;
    try {
      // Connecting and opening the output stream run inside a privileged block. IOException and
      // engine exceptions pass through unchanged, and anything else becomes
      // E_UNEXPECTED_EXCEPTION.
      oStr = cDoPrivilegedHttpConnectAndGetOutputStream (http);
    } catch (IOException e) {
      throw e;  // Throwable catch is crafted but IOE OK
    } catch (EngineRuntimeException e) {
      throw e;  // Throwable catch is crafted but ERE OK
    } catch (Throwable e) {
      throw new EngineRuntimeException (e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    }
    // Attached only after all request headers are set, since opening the output stream sends them.
    moStr.setOutputStream (oStr);
    return moStr;
  }
  /**
   * Runs connect and getOutputStream with this class's own permissions, so less-privileged callers
   * on the stack do not block the socket access. A PrivilegedActionException is unwrapped to its
   * cause, so an IOException reaches the caller unchanged, which is why the method declares
   * Throwable.
   */
  private static final OutputStream  cDoPrivilegedHttpConnectAndGetOutputStream (final HttpURLConnection http) throws Throwable {
    final PrivilegedExceptionAction connectAction = new PrivilegedExceptionAction ( ) {
      public Object run ( ) throws IOException {
        http.connect ( );
        logger.traceDetail ("HTTP connect done");
        final OutputStream oStr = http.getOutputStream ( );
        logger.traceDetail ("HTTP getOutputStream done");
        return oStr;
      }
    };
    try {
      return (OutputStream) AccessController.doPrivileged (connectAction);
    } catch (PrivilegedActionException e) {
      throw e.getCause ( );
    }
  }
  /**
   * A bad URI string becomes API_INVALID_URI. A scheme whose connection is not an
   * HttpURLConnection, such as a file URL, fails the cast and becomes
   * API_UNABLE_TO_USE_CONNECTION.
   */
  private HttpURLConnection cOpenHttpConnection ( ) throws IOException {
    try {
      final URL url = new URL (getUri ( ));
      final HttpURLConnection http = (HttpURLConnection) url.openConnection ( );
      logger.traceDetail ("URL openConnection done");
      return http;
    } catch (EngineRuntimeException e) {
      throw e;  // Throwable catch is crafted but ERE OK
    } catch (MalformedURLException e) {
      throw new EngineRuntimeException (e, ExceptionCode.API_INVALID_URI, new String [] { getUri ( ) });
    } catch (ClassCastException e) {
      throw new EngineRuntimeException (e, ExceptionCode.API_UNABLE_TO_USE_CONNECTION, new String [] { getUri ( ) });
    }
  }
  /**
   * The order matters: index 0 is read as the specification version and index 1 as the
   * implementation version in the static block below.
   */
  private static final String [] MANIFEST_ATTRIBUTE_NAMES = { "Specification-Version", "Implementation-Version", };
  // Abstracted convenience function
  private final String bGetUserAgentString ( ) { return userAgentString; }

  private static final String userAgentString;
  static {
    String specificationVersion = null;
    String implementationVersion = null;
    // Tries two jar names that differ only in case, then a build class folder. The first lookup
    // that returns a list wins.
    List attributeValues = JarManifest.getManifestAttributes (null, "Jace.jar", MANIFEST_ATTRIBUTE_NAMES);
    if (attributeValues == null) {
      attributeValues = JarManifest.getManifestAttributes (null, "jace.jar", MANIFEST_ATTRIBUTE_NAMES);
    }
    if (attributeValues == null) {
      // Development build folder
      attributeValues = JarManifest.getManifestAttributes (null, "api-java/classes/dbg/", MANIFEST_ATTRIBUTE_NAMES);
    }
    // A missing manifest leaves both values null. Each value that is still null is then replaced
    // on its own by a fixed fallback string.
    if (attributeValues != null) {
      specificationVersion = (String) attributeValues.get (0);
      implementationVersion = (String) attributeValues.get (1);
    }
    if (specificationVersion == null) {
      specificationVersion = "X.Y.Z";
    }
    if (implementationVersion == null) {
      implementationVersion = "dapNNN.MMM";
    }
    // Computed once at class initialization and reused for every request's User-Agent and for the
    // server's sayUserAgent notification.
    userAgentString = "IBM FileNet P8 CE Java API (" + specificationVersion + " / " + implementationVersion + ")";
    logger.traceDetail (userAgentString);
  }
  /**
   * getInputStream throws for HTTP error statuses of 400 and above, so the error stream is used
   * instead. A fault returned with such a status is still parsed like any other body.
   */
  private final InputStream cOpenHttpResponse (final HttpURLConnection http) throws MalformedURLException, IOException, ProtocolException {
    // Get input and wrap it
    InputStream iStr;
    try {
      iStr = http.getInputStream ( );
      logger.traceDetail ("HTTP getInputStream done");
    } catch (Exception e) {
      iStr = http.getErrorStream ( );
      logger.traceDetail ("HTTP getErrorStream done");
    }
    // getResponseCode returns -1 when the reply is not valid HTTP. The start of the body is then
    // quoted in the thrown exception.
    final int rc = http.getResponseCode ( );
    if (rc < 0) {
      final String whatsIt = bGetLoggableInputStreamBeginning (iStr);
      throw new EngineRuntimeException (ExceptionCode.E_SERVER_ERROR, null,
          ExceptionContext.TRANSPORT_WSI_RESPONSE_NOT_HTTP, new Object[] { whatsIt });
    } else if (logger.isDetailTraceEnabled ( )) {
      logger.traceDetail ("HTTP response properties " + http.getHeaderFields ( ));
    }

    // The content type decides whether the body is unwrapped as MTOM, unwrapped as DIME, or read
    // as plain XML.
    final String ct = http.getContentType ( );
    iStr = bInputStreamBasedOnContentType (ct, iStr, true);

    return iStr;
  }
  /**
   * Chooses how to read a body from its content type. A null type counts as empty, and matching is
   * done on the trimmed lower-case form. Multipart gets an MTOM manager, a type containing
   * application/dime gets a DIME manager, and either returns the root part. Otherwise a response
   * whose type lacks "xml" is rejected with its opening bytes. For example, text/html fails while
   * text/xml passes. Requests of any other type pass through untouched.
   */
  private final InputStream bInputStreamBasedOnContentType (String ct, InputStream iStr, final boolean isResponse) throws IOException {
    ct = (ct == null) ? "" : ct;
    final String ctLower = ct.trim ( ).toLowerCase ( );
    // Reset on every call so that a previous message's value never carries over.
    requestWasMultipart = false;
    if (ctLower.startsWith ("multipart")) {
      // Multipart MIME (MTOM) content
      requestWasMultipart = true;
      // Read buffer size for the MTOM manager, 16384 unless configured.
      final int bufsize = ConfigValueLookup.getValueAsInt (ConfigValueLookup.WSI_DESER_BUFSIZE, 16384);
      // The original-case content type is passed, not the lower-cased copy used for matching.
      mism = new MtomInputStreamManager (ct, iStr, bufsize, bInstantiateSpill ( ));
      return mism.getRootInputStream ( );
    } else if (ctLower.indexOf ("application/dime") >= 0) {
      mism = new DimeInputStreamManager (iStr, bInstantiateSpill ( ));
      return mism.getRootInputStream ( );
    } else if (isResponse && ctLower.indexOf ("xml") < 0) {
      final String whatsIt = bGetLoggableInputStreamBeginning (iStr);
      throw new EngineRuntimeException (ExceptionCode.E_SERVER_ERROR, null,
          ExceptionContext.TRANSPORT_WSI_RESPONSE_NOT_SOAP, new Object[] { ct, whatsIt });
    }
    return iStr;
  }
  private final MemoryThenFileSpillStreamFactory bInstantiateSpill ( ) {
    // The cutover defaults to 524288 bytes (512 KiB) unless configured.
    final int cutover = ConfigValueLookup.getValueAsInt (ConfigValueLookup.WSI_DESER_SPILL_CUTOVER, 524288);
    final MemoryThenFileSpillStreamFactory spill = new MemoryThenFileSpillStreamFactory (0, cutover, null);
    return spill;
  }

  // Use only for error paths, leave the CPU to the de-serializer in good paths
  private final String bGetLoggableInputStreamBeginning (final InputStream iStr) throws IOException {
    // Reads at most 5000 bytes one at a time, treating each byte as a char. If the limit is
    // reached before end of stream, " ..." is appended to show truncation. The text is then
    // trimmed and line breaks are made visible. For example, "a\r\nb" becomes "a<CRLF>b".
    final StringBuffer sb = new StringBuffer ( );
    String postpend = " ...";
    for (int ii = 0; ii < 5000; ii += 1) {
      final int theByte = iStr.read ( );
      if (theByte < 0) {
        postpend = "";
        break;
      }
      sb.append ((char) theByte);
    }
    // CRLF is replaced first so that a pair becomes one marker rather than <CR><LF>.
    final String whatsIt = sb.append (postpend).toString ( ).trim ( ).replaceAll ("\r\n", "<CRLF>").replaceAll ("\r", "<CR>").replaceAll ("\n", "<LF>");
    return whatsIt;
  }
  /**
   * Skips tokens up to the Body start. On the way it records the Envelope namespace if asked and
   * deserializes a Header into a list of header objects. It returns only from the Body branch,
   * after moving to the first start token inside Body. The result is null when no Header was
   * present.
   */
  private final List bReadPastSoapEnvelope (final DeserializerContext dCtx, final TokenReaderNst tokR, final boolean noticeSoapNamespace) {
    List soapHeaders = null;
    while (true) {
      final TokenReader.State state = dCtx.nextToken ( );
      if (state == TokenReader.State.START_TOKEN) {
        final String localName = tokR.getLocalName ( );
        if ("Envelope".equals (localName)) {
          if (noticeSoapNamespace) {
            noticedSoapEnvelopeNamespace = tokR.getNamespace ( );
          }
          continue;
        } else if ("Header".equals (localName)) {
          // The header serializer consumes the whole Header element, so the loop resumes after it.
          soapHeaders = (List) SoapHeaderSerialization.INSTANCE.deserialize (null, dCtx);
          continue;
        } else if ("Body".equals (localName)) {
          // Moves past Body so callers can check the operation or Fault element name right away.
          dCtx.nextStartToken ( );
          return soapHeaders;
        }
      }
    }
  }
  /**
   * The SOAP 1.2 fault children in order, ending with the ErrorStack element that carries the
   * server's exception records.
   */
  private final static String [] expectedStartersSoap12 = new String [] { "Code", "Value", "Reason", "Text", "Detail", "ErrorStack", };
  /**
   * The SOAP 1.1 counterpart. It is shorter because 1.1 faults have no Code/Value or Reason/Text
   * nesting.
   */
  private final static String [] expectedStartersSoap11 = new String [] { "faultcode", "faultstring", "detail", "ErrorStack", };
  /**
   * Called with the reader on the Fault start. The first child picks the sequence: Code for 1.2,
   * faultcode for 1.1. The later expected starters must then follow in order, while end tags and
   * text are copied into faultText. If every one matches, the reader stops on ErrorStack and the
   * server's exception is thrown. Otherwise the rest of the Fault is collected and a
   * deserialization error carrying that text is thrown. No path returns normally.
   */
  private final void cDeserializeSoapFault (final DeserializerContext dCtx, final TokenReaderNst tokR) throws Throwable {
    boolean unfamiliarFault = false;
    final StringBuffer faultText = new StringBuffer ( );
    faultText.append ("<Fault>");
    // Captured before reading on, so the final error points at the Fault element rather than
    // wherever reading stopped.
    final String faultPath = tokR.getPath ( );
    tokR.next ( );
    TokenReader.State state = tokR.currentState ( );
    // The 1.2 list stays in effect if the token after Fault is not a start token.
    String [] expectedStarters = expectedStartersSoap12;
    if (state == TokenReader.State.START_TOKEN) {
      final String localName = tokR.getLocalName ( );
      faultText.append ('<').append (localName).append ('>');
      if (localName == expectedStartersSoap12 [0]) {
        expectedStarters = expectedStartersSoap12;
      } else if (localName == expectedStartersSoap11 [0]) {
        expectedStarters = expectedStartersSoap11;
      } else {
        unfamiliarFault = true;
      }
    }
    // Starts at index 1 because index 0 was checked above. For SOAP 1.1, the loop then expects
    // faultstring, detail and ErrorStack, in that order.
    for (int expectdex = 1; expectdex < expectedStarters.length; expectdex += 1) {
      // Advances to the next start token, or until the reader reports UNKNOWN. End tags and text
      // along the way only feed faultText.
      while (tokR.next ( ) != TokenReader.State.UNKNOWN) {
        state = tokR.currentState ( );
        if (state == TokenReader.State.START_TOKEN) {
          final String localName = tokR.getLocalName ( );
          faultText.append ('<').append (localName).append ('>');
          if (localName != expectedStarters [expectdex]) {
            unfamiliarFault = true;
          }
          break;
        } else if (state == TokenReader.State.END_TOKEN) {
          final String localName = tokR.getLocalName ( );
          faultText.append ("</").append (localName).append (">\n");
        } else if (state == TokenReader.State.CONTENT) {
          faultText.append (tokR.readContent ( ));
        }
      }
      // Stops at the first mismatch, leaving the reader on the unexpected element for the
      // collection loop below.
      if (unfamiliarFault) break;
    }
    if (! unfamiliarFault) {
      // Throw the transmitted exception
      final Object response = ExceptionSerialization.INSTANCE.deserialize (null, dCtx);
      // A non-Throwable result cannot be thrown, so a deserialization error naming the current
      // path is thrown instead.
      if (response instanceof Throwable)
        throw (Throwable) response;
      else
        throw new EngineRuntimeException (ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR, new String [] { responseName, tokR.getPath ( ) });
    }
    // Collect the unfamiliar fault for the error report
    while (tokR.next ( ) != TokenReader.State.UNKNOWN) {
      state = tokR.currentState ( );
      if (state == TokenReader.State.START_TOKEN) {
        final String localName = tokR.getLocalName ( );
        faultText.append ('<').append (localName).append ('>');
      } else if (state == TokenReader.State.END_TOKEN) {
        final String localName = tokR.getLocalName ( );
        faultText.append ("</").append (localName).append (">\n");
        if ("Fault".equals (localName)) break;
      } else if (state == TokenReader.State.CONTENT) {
        faultText.append (tokR.readContent ( ));
      }
      // A cap of 24 * 1024 = 24576 characters keeps a large fault from swelling the exception
      // message.
      if (faultText.length ( ) > 24 * 1024) break;
    }
    throw new EngineRuntimeException (ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR,
        new String [] { responseName, faultPath },
        ExceptionContext.TRANSPORT_WSI_UNFAMILIAR_SOAP_FAULT, new String [] { faultText.toString ( ) });
  }

  /**
   * Fixed text pieces for a SOAP 1.2-shaped fault. sForceSoapFault prints them in sequence with
   * values in between. The e, d and i prefixes, and the default namespace, are declared on the
   * Envelope.
   */
  private final static String fsfP1a = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                                       "<e:Envelope xmlns:d=\"http://www.w3.org/2001/XMLSchema\"" +
                                       " xmlns=\"http://www.fentanix.com/ns/fnce/2006/11/ws/schema\"" +
                                       " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                                       " xmlns:e=\"";    // Followed by SOAPnamespace + fsfP1b
  /**
   * The xml:lang value comes from the default locale when the class is initialized, since this
   * field is a static final.
   */
  private final static String fsfP1b = "\"><e:Body><e:Fault><e:Code><e:Value>e:Receiver</e:Value></e:Code>" +
                                       "<e:Reason><e:Text xml:lang=\"" + LocaleUtils.toXmlLanguageTag (Locale.getDefault ( )) + "\">";    // Followed by encoded error message
  private final static String fsfP3   = "</e:Text></e:Reason>" +
                                        "<e:Detail><ErrorStack><ErrorName>";    // Followed by enumeration name
  private final static String fsfP5   = "</ErrorName><ErrorRecord><Source>";    // Followed by exception class name
  private final static String fsfP7   = "</Source><Description>";    // Followed by XML-encoded exception message
  private final static String fsfP9   = "</Description><Diagnostic diagnosticType=\"exceptionCode\">";    // Followed by exception code key
  private final static String fsfP11  = "</Diagnostic><Diagnostic diagnosticType=\"stackTrace\">\r\n";    // Followed by stack trace
  private final static String fsfP13  = "</Diagnostic></ErrorRecord></ErrorStack></e:Detail></e:Fault></e:Body></e:Envelope>\r\n";
  /**
   * Writes a complete fault document straight to the stream, with no token writer or serializer
   * context. A non-engine throwable is wrapped as E_SERVER_ERROR only to obtain an exception code.
   * A null namespace defaults to the SOAP 1.2 envelope namespace. The localized message is
   * text-encoded and entity-encoded once and printed twice, as Reason text and as Description.
   */
  public final void sForceSoapFault (final Throwable t, final OutputStream oStr, final String sNamespace) throws Exception {
    // Initialize
    EngineRuntimeException ere = null;
    if (t instanceof EngineRuntimeException) {
      ere = (EngineRuntimeException) t;
    } else {
      ere = new EngineRuntimeException (t, ExceptionCode.E_SERVER_ERROR, null);
    }
    final String namespaceE = (sNamespace == null) ? "http://www.w3.org/2003/05/soap-envelope" : sNamespace;
    final String eDescription = XMLHelper.popularEntityEncode (XMLHelper.encodeText (t.getLocalizedMessage ( )));
    final ExceptionCode exceptionCode = ere.getExceptionCode ( );
    // The exception code is mapped to the string written in ErrorName.
    final String eCodeMapped = ExceptionCodeMapper.toErrorNameString (exceptionCode, 400);

    // Compose and send - fully assembled for speed
    final PrintStream ps = new PrintStream (oStr);
    ps.print (fsfP1a);            // Shared prefix
    ps.print (namespaceE);        // Supplied SOAP envelope namespace
    ps.print (fsfP1b);            // -> Fault.Code.Value = 'e:Receiver' fault
    ps.print (eDescription);      // Exception's localized message
    ps.print (fsfP3);             // -> Fault.Detail.ErrorStack.ErrorName = error name
    ps.print (eCodeMapped);       // Error name enumeration (conditionally mapped)
    ps.print (fsfP5);             // -> Fault.Detail.ErrorStack.ErrorRecord.Source = exception class name
    // The source names the original throwable's class, not that of any wrapper made above.
    ps.print (t.getClass ( ).getName ( ));
    ps.print (fsfP7);             // -> Fault.Detail.ErrorStack.ErrorRecord.Description = exception message
    ps.print (eDescription);      // Exception's localized message (again)
    ps.print (fsfP9);             // -> Fault.Detail.ErrorStack.ErrorRecord.Diagnostic = exception code key
    ps.print (exceptionCode.getKey ( ));
    ps.print (fsfP11);            // -> Fault.Detail.ErrorStack.ErrorRecord.Diagnostic = stack trace
    // For a wrapped throwable this is the wrapper's stack, created in this method. The original
    // trace follows in the redundant report below.
    final StackTraceElement [] stack = ere.getStackTrace ( );
    if (stack != null && stack.length > 0) {
      for (int ii = 0; ii < stack.length; ii += 1) {
        final StackTraceElement frame = stack [ii];
        ps.print ("\tat ");
        ps.print (XMLHelper.popularEntityEncode (XMLHelper.encodeText (frame.toString ( ))));
        ps.print ("\r\n");
      }
    } else {
      // An empty or null stack still yields one line, so the stack-trace Diagnostic element is
      // never empty.
      ps.print ("\tat (unknown)\r\n");
    }
    // Append the full printStackTrace output as well
    final ByteArrayOutputStream baos = new ByteArrayOutputStream ( );
    final PrintStream bps = new PrintStream (baos);
    // Captured into memory and converted with the platform's default charset, then encoded like
    // the rest of the text content.
    t.printStackTrace (bps);
    bps.close ( );
    final String redundantStack = baos.toString ( );
    ps.println ("Redundant exception report follows");
    ps.println (XMLHelper.popularEntityEncode (XMLHelper.encodeText (redundantStack)));
    ps.print (fsfP13);            // -> close all open elements
  }
  /**
   * Writes the fault body into the Fault element that sPrepareToSerializeResponse opened, and
   * bCloseSoapEnvelopeAndWriteAttachments later closes it. SOAP 1.1 gets faultcode and
   * faultstring. SOAP 1.2 gets Code/Value and Reason/Text with xml:lang. Either way, a detail or
   * Detail element then wraps ErrorStack with the serialized exception records.
   */
  private final void sSerializeSoapFault (final EngineRuntimeException e, final TokenWriterNst tokW,
                                          final SerializerContext sCtx) throws IOException {
    // Writes xml:lang on the SOAP 1.2 fault text

    // SOAP 1.1 or SOAP 1.2, by envelope namespace:
    final String soapNS = bSoapEnvelopeNS ( );
    // The SOAP 1.1 envelope namespace that bSoapEnvelopeNS returns for binding type 1 contains
    // "xmlsoap.org"; the 1.2 namespace does not.
    final boolean wantsSoap11 = soapNS != null && soapNS.toLowerCase ( ).indexOf ("xmlsoap.org") >= 0;

    // Render the exception message as text, temporarily using the request locale in the UserContext
    Locale requestLocale = sCtx.getRequestLocale ( );
    // With no request locale, the message and xml:lang both use the default locale.
    if (requestLocale == null) requestLocale = Locale.getDefault ( );

    final Locale oldLocale = UserContext.get ( ).getLocale ( );
    final String localizedMessage;
    try {
      // The thread's UserContext locale is swapped only while the message is rendered. The finally
      // block restores it even if getLocalizedMessage throws.
      UserContext.get ( ).setLocale (requestLocale);
      localizedMessage = e.getLocalizedMessage ( );
    } finally {
      UserContext.get ( ).setLocale (oldLocale);
    }

    // Write the fault code and message
    if (wantsSoap11) {
      // SOAP 1.1 style
      tokW.enter (null, "faultcode");     // enter token
      sCtx.writeContent ("e:Server");   // write content (only)
      sCtx.leaveElement ( );              // complete token
      tokW.enter (null, "faultstring");   // enter token
      sCtx.writeContent (XMLHelper.encodeText (localizedMessage));   // write content (only)
      sCtx.leaveElement ( );              // complete token
    } else {
      // SOAP 1.2 style
      sCtx.enterNamespacedElement (soapNS, "Code");
      sCtx.enterNamespacedElement (soapNS, "Value");
      sCtx.writeContent ("e:Receiver");
      sCtx.leaveElement ( );
      sCtx.leaveElement ( );
      sCtx.enterNamespacedElement (soapNS, "Reason");
      sCtx.enterNamespacedElement (soapNS, "Text");
      sCtx.writeAttribute ("http://www.w3.org/XML/1998/namespace", "lang", LocaleUtils.toXmlLanguageTag (requestLocale));
      sCtx.writeContent (XMLHelper.encodeText (localizedMessage));
      sCtx.leaveElement ( );
      sCtx.leaveElement ( );
    }

    // Write the detail of each exception to the client
    if (wantsSoap11) {
      // The 1.1 detail element is unqualified, while the 1.2 Detail lives in the envelope
      // namespace.
      sCtx.enterNamespacedElement (null, "detail");
    } else {
      sCtx.enterNamespacedElement (soapNS, "Detail");
    }
    // ErrorStack is the element cDeserializeSoapFault looks for at the end of its expected list.
    // The two leaveElement calls close it and then detail or Detail.
    sCtx.enterElement ("ErrorStack");
    ExceptionSerialization.INSTANCE.serialize (e, sCtx);
    sCtx.leaveElement ( );
    sCtx.leaveElement ( );
  }
  /**
   * Starts the document and binds prefix e to the envelope namespace and prefix d to XML Schema.
   * It then opens Envelope, writes headers only for requests, and opens Body. Envelope and Body
   * stay open for the caller to fill and later close.
   */
  private final void bStartXmlDocument (final ClientCallContext optionalClientCallContext, final TokenWriterNst tokW,
                                        final boolean isRequest, final SerializerContext sCtx) throws IOException {
    tokW.startDocument ( );

    // Use the noticed SOAP envelope namespace, or the one for the binding type
    tokW.setPrefixForNamespace ("e", bSoapEnvelopeNS ( ));
    tokW.setPrefixForNamespace ("d", "http://www.w3.org/2001/XMLSchema");

    // Write the SOAP envelope
    sCtx.enterNamespacedElement (bSoapEnvelopeNS ( ), "Envelope");
    if (isRequest) {
      // Security takes no context argument; Localization and ApiContext are built from the
      // caller's context, which may be null.
      final Security sec = ClientOperation.getSoapEnvelopeSecurity ( );
      final Localization loc = ClientOperation.getSoapEnvelopeLocalization (optionalClientCallContext);
      final ApiContext ctx = ClientOperation.getSoapEnvelopeApiContext (optionalClientCallContext);
      // The headers are serialized in list order: Localization, Security, then ApiContext.
      final List soapHeaders = new ArrayList<Serializable> (3);
      soapHeaders.add (loc);
      soapHeaders.add (sec);
      soapHeaders.add (ctx);
      SoapHeaderSerialization.INSTANCE.serialize (soapHeaders, sCtx);
    }
    sCtx.enterNamespacedElement (bSoapEnvelopeNS ( ), "Body");
  }

  /**
   * Opens an attachment by the ID found in the XML. For MTOM a cid: reference is turned into
   * angle-bracket form, so "cid:abc" becomes "<abc>". DIME IDs are used as they are. mism is only
   * set when the current message was multipart or DIME.
   */
  public final InputStream getContentInputStream (final String contentId) {
    // MTOM attachments are looked up as <id> rather than cid:id
    String hackedContentId = contentId;
    if (mism instanceof MtomInputStreamManager && contentId.startsWith ("cid:")) {
      hackedContentId = "<" + contentId.substring (4) + ">";
    }

    if (logger.isDetailTraceEnabled ( )) {
      logger.traceDetail ("Reference InputStream for attachment " + contentId + "; " + hackedContentId);
    }
    return mism.instantiateContentInputStream (hackedContentId);
  }

  /**
   * Serves one incoming request. It unwraps the body, reads past the envelope, and maps the body
   * element to a deserializer, a serializer and an operation name. An unknown operation throws
   * before any response stream exists. Inside the try, it decodes the request, sets the locale,
   * authenticates, builds the call context, calls the engine, and writes the response. Any failure
   * there is sent to the client as a SOAP fault instead. The callback may be null for its
   * notifications.
   */
  public final void sHandleIncomingRequest (final String httpPath, String requestContentType, InputStream reqIS,
      final OutputStream respOS, final ServerCallbackNotifier callback)
  {
    // Let the server know which user-agent we report
    if (callback != null)
      callback.sayUserAgent (bGetUserAgentString ( ));

    // En-wrap wsdlNamespace, request input stream, and neutral attachment reference
    final String namespaceURI = super.getBinding ( ).getServiceName ( ).getNamespaceURI ( );
    // A server-side context with no connection and no original request, since the request itself
    // is what gets deserialized here.
    final DeserializerContext dCtx = new DeserializerContext (/* ceConn */ null, false, namespaceURI, null);

    // Unwrap multipart or DIME request content
    try {
      // With isResponse false, a content type that is neither multipart nor DIME is read as plain
      // XML without checking it.
      reqIS = bInputStreamBasedOnContentType (requestContentType, reqIS, /* isResponse */ false);
    } catch (EngineRuntimeException e) {
      throw e;  // Throwable catch is crafted but ERE OK
    } catch (IOException e) {
      throw new EngineRuntimeException (e, ExceptionCode.TRANSPORT_WSI_NETWORK_ERROR, null);
    }
    final TokenReaderNst tokR = new TokenReaderNst (this, reqIS, "IncomingServerRequest");
    dCtx.setTokenReader (tokR);

    // Start reading and responding
    final List soapHeaders = bReadPastSoapEnvelope (dCtx, tokR, /* noticeSoapNamespace */ true);
    if (callback != null && noticedSoapEnvelopeNamespace != null)
      callback.saySoapNamespace (noticedSoapEnvelopeNamespace);

    // Proceed to read the request, with the appropriate code trailing off for the response:
    requestName = tokR.getLocalName ( );
    final String requestOperationNamespace = tokR.getNamespace ( );
    // Reader errors will then name the incoming operation.
    tokR.setOpName (requestName);
    Deserializer deser = null;
    Serializer ser = null;
    String opName = null;
    // Names are matched case-insensitively. responseName is always assigned one of these literals,
    // which lets sGetPEA compare it by reference.
    if (requestName.equalsIgnoreCase ("GetObjectsRequest")) {
      responseName = "GetObjectsResponse";
      deser = GetObjectsRequestSerialization.INSTANCE;
      ser = GetObjectsResponseSerialization.INSTANCE;
      opName = "GetObjects";
    } else if (requestName.equalsIgnoreCase ("ExecuteChangesRequest")) {
      responseName = "ExecuteChangesResponse";
      deser = ExecuteChangesRequestSerialization.INSTANCE;
      ser = ExecuteChangesResponseSerialization.INSTANCE;
      opName = "ExecuteChanges";
    } else if (requestName.equalsIgnoreCase ("ExecuteSearchRequest")) {
      responseName = "ExecuteSearchResponse";
      deser = ExecuteSearchRequestSerialization.INSTANCE;
      ser = ExecuteSearchResponseSerialization.INSTANCE;
      opName = "ExecuteSearch";
    } else if (requestName.equalsIgnoreCase ("GetContentRequest")) {
      responseName = "GetContentResponse";
      deser = GetContentRequestSerialization.INSTANCE;
      ser = GetContentResponseSerialization.INSTANCE;
      opName = "GetContent";
    } else if (requestName.equalsIgnoreCase ("GetSearchMetadataRequest")) {
      responseName = "GetSearchMetadataResponse";
      deser = GetSearchMetadataRequestSerialization.INSTANCE;
      ser = GetSearchMetadataResponseSerialization.INSTANCE;
      opName = "GetSearchMetadata";
    } else {
      // This is thrown outside the try below, so an unknown operation propagates to the host
      // rather than being written as a fault.
      throw new EngineRuntimeException (ExceptionCode.TRANSPORT_WSI_UNEXPECTED_REQUEST, requestName);
    }
    if (logger.isDetailTraceEnabled ( )) {
      logger.traceDetail ("Request: " + requestName + ", Response " + responseName);
    }

    Request request = null;
    ServerHelperNst shn = null;

    // If the request was multipart, respond in multipart form as well
    boolean needsMultipartResponse = requestWasMultipart;
    final String uPiece = aHelper.getUniquePiece ( );
    final int attachmentBindingType = super.getBinding ( ).getType ( );
    final String cidZero = aHelper.computeContentId (0, attachmentBindingType);
    SerializerContext sCtx = null;
    // Stays the default locale if the failure comes before the Localization header is read; the
    // fault text then uses it.
    Locale requestLocale = Locale.getDefault ( );
    try {
      // Next, de-serialize the request
      request = (Request) deser.deserialize (null, dCtx);
      shn = new ServerHelperNst (opName, namespaceURI);

      // Extract session information out of the supplied SOAP Headers
      final String localeString = sGetLocaleStringBasedOnSoapHeaders (soapHeaders);
      // A missing Localization header leaves the default locale in place. Either way it is set on
      // the thread's UserContext.
      if (localeString != null) requestLocale = LocaleUtils.fromString (localeString);
      UserContext.get ( ).setLocale (requestLocale);
      // The subject stays null when there is no Security header or the authenticator returns an
      // empty array.
      final Subject subject = sGetSubjectBasedOnSoapHeaders (soapHeaders, callback);
      ServerHelperNst.setClientInfo (httpPath, subject);
      // Must come after authentication, because sGetSubjectBasedOnSoapHeaders sets impToken and
      // this context copies it.
      optionalCCC = sCreateCCCBasedOnSoapHeaders (soapHeaders, localeString, ClientInfo.getVersion ( ));

      // Trace the request
      shn.traceRequest (request, logger);

      // Get the request into the internal engine
      final PrivilegedExceptionAction pea = sGetPEA (request, shn);
      final Response response = sMakeInternalEJBCall (pea, subject);

      // Determine whether the response needs multipart format or not
      needsMultipartResponse = requestWasMultipart ||
                               ContentRummager.responseCarriesContentAttachments (response, attachmentBindingType);

      // Start streaming the response in the appropriate format
      final MultipartOutputStream mrespOS;
      // DIME is chosen when the content type or the path mentions it, and sDimeIsUnsupported
      // throws unless configuration enables DIME.
      if (requestContentType.indexOf ("application/dime") >= 0 || httpPath.indexOf ("DIME") >= 0) {
        sDimeIsUnsupported ( );
        mrespOS = new DimeOutputStream (null, 2000, cidZero);
      } else {
        // MTOM on the server receives the request's content type, unlike the client path, which
        // passes null.
        mrespOS = new MtomOutputStream (uPiece, cidZero, needsMultipartResponse, requestContentType);
      }
      mrespOS.setOutputStream (respOS);
      final TokenWriterNst tokW = new TokenWriterNst (this, mrespOS, responseName);

      // Prepare to serialize the response
      sCtx = sPrepareToSerializeResponse (responseName, requestOperationNamespace, namespaceURI,
                                          tokW, mrespOS, callback, requestLocale);

      // Serialize the response
      shn.traceResponse (/* no exception */ null, response, logger);
      // The attachments registered while serializing are written by the close call that follows.
      ser.serialize (response, sCtx);

      // Begin closing streams, lest we get an empty response
      //  * Close the SOAP envelope
      //  * Write the attachments to mrespOS
      //  * Close the HTTP stream
      bCloseSoapEnvelopeAndWriteAttachments (mrespOS, tokW, attachmentBindingType, sCtx, /* isFault */ false);
    } catch (Throwable t) {
      // The fault path builds a new framing stream over the same respOS. The DIME check is not
      // repeated here, so a refusal from sDimeIsUnsupported is itself framed as DIME.
      EngineRuntimeException ere;
      if (t instanceof EngineRuntimeException) {
        ere = (EngineRuntimeException) t;
      } else {
        ere = new EngineRuntimeException (t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
      if (shn != null)
        shn.traceResponse (ere, /* no response */ null, logger);
      // Lets the host know the reply is a fault before any fault bytes are written.
      if (callback != null)
        callback.sayFault (true);
      final MultipartOutputStream mrespOS;
      if (requestContentType.indexOf ("application/dime") >= 0 || httpPath.indexOf ("DIME") >= 0) {
        mrespOS = new DimeOutputStream (null, 2000, cidZero);
      } else {
        mrespOS = new MtomOutputStream (uPiece, cidZero, needsMultipartResponse, requestContentType);
      }
      mrespOS.setOutputStream (respOS);
      final TokenWriterNst tokW = new TokenWriterNst (this, mrespOS, responseName);

      // A failure while writing the fault itself escapes to the host: engine exceptions as they
      // are, anything else as E_UNEXPECTED_EXCEPTION.
      try {
        // Prepare to serialize the fault
        sCtx = sPrepareToSerializeResponse ("Fault", requestOperationNamespace, namespaceURI,
                                            tokW, mrespOS, callback, requestLocale);
        // Localizes the fault text in the request locale captured above.
        sSerializeSoapFault (ere, tokW, sCtx);

        // Begin closing streams, lest we get an empty response
        //  * Close the SOAP envelope
        //  * Write the attachments to mrespOS
        //  * Close the HTTP stream
        bCloseSoapEnvelopeAndWriteAttachments (mrespOS, tokW, attachmentBindingType, sCtx, /* isFault */ true);
      } catch (EngineRuntimeException e2) {
        throw e2;   // Throwable catch is crafted but ERE OK
      } catch (Throwable e2) {
        throw new EngineRuntimeException (e2, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
    }
  }
  /**
   * Caches only a positive configuration answer; after a false one, the next call reads the
   * configuration again.
   */
  private static boolean USE_OF_DIME_IS_OK = false;
  private void sDimeIsUnsupported ( ) {
    if (USE_OF_DIME_IS_OK) return;
    USE_OF_DIME_IS_OK = ConfigValueLookup.getValueAsBoolean (ConfigValueLookup.WSI_ENABLE_DIME, false);
    if (! USE_OF_DIME_IS_OK) {
      throw new EngineRuntimeException (ExceptionCode.TRANSPORT_WSI_DIME_UNSUPPORTED);
    }
  }
  /**
   * Runs the action as the given subject. Any throwable is reduced to one engine exception, with
   * the first principal's name passed along.
   */
  private final Response sMakeInternalEJBCall (final PrivilegedExceptionAction pea, final Subject subject) {
    try {
      final Response response = (Response) J2EEUtil.getInstance ( ).doAs (subject, pea);
      return response;
    } catch (Throwable t) {
      final EngineRuntimeException ere = ServerHelperNst.distillInterestingException (t, sGetPrincipalName (subject), logger);
      throw ere;
    }
  }
  /**
   * Uses only the first Security header. Username and password come from its UsernameToken. A
   * binary token sent as an attachment is read fully and Base64-encoded into Value, so the
   * callback always gets text. The callback returns an array whose element 0 is the Subject and
   * whose optional element 1 is an impersonation token. A non-empty array with a null Subject
   * means not authenticated, while a null or empty array leaves the subject null.
   */
  private final Subject sGetSubjectBasedOnSoapHeaders (final List soapHeaders, final ServerCallbackNotifier callback) {
    // Extract session information out of the first Security SOAP header
    String username = null;
    String password = null;
    String binarySecurityToken = null;
    String binarySecurityTokenValueType = null;
    String securityHeaderXml = null;
    Subject subject = null;
    if (soapHeaders != null) for (Object header : soapHeaders) {
      if (header instanceof Security) {
        final Security security = (Security) header;
        final UsernameToken usernameToken = security.UsernameToken;
        if (usernameToken != null) {
          username = usernameToken.Username;
          password = usernameToken.Password;
        }
        final BinarySecurityToken bst = security.BinarySecurityToken;
        if (bst != null) {
          // An inline Value wins; the attachment is used only when Value is absent.
          if (bst.Value == null && bst.AttachedValue != null) {
            // Move the attached value into the Value field as Base64
            byte [] valueBytes;
            try {
              valueBytes = ClientInputStream.gatherStreamToBytes (bst.AttachedValue);
            } catch (IOException e) {
              throw new EngineRuntimeException (e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            bst.Value = B64.encodeToString (valueBytes);
          }
          binarySecurityToken = bst.Value;
          binarySecurityTokenValueType = bst.ValueType;
        }
        // The header's raw XML is passed along with the extracted fields.
        securityHeaderXml = security.XmlBlob;
        // Let the callback authenticate the caller
        final Object [] sc = callback.wsiAuthenticator (username, password, binarySecurityToken, binarySecurityTokenValueType, securityHeaderXml);
        if (sc != null && sc.length > 0) {
          subject = (Subject) sc [0];
          if (subject == null) {
            // A null Subject means the caller is not authenticated
            throw new EngineRuntimeException (ExceptionCode.E_NOT_AUTHENTICATED);
          }
          if (logger.isDetailTraceEnabled ( )) {
            logger.traceDetail ("Subject from request: " + subject);
            logger.traceDetail ("Principal name: " + sGetPrincipalName (subject));
          }
        }
        // Optional impersonation token
        if (sc != null && sc.length > 1 && sc [1] != null && (sc [1] instanceof ImpersonationToken)) {
          impToken = (ImpersonationToken) sc [1];
          if (logger.isDetailTraceEnabled ( )) {
            logger.traceDetail ("Flagged username: " + impToken.getImpersonationUsername ( ));
          }
        }
        break;
      }
    }
    return subject;
  }
  /**
   * Returns the Locale text of the first Localization header, or null when there are no headers or
   * none of that kind.
   */
  private final String sGetLocaleStringBasedOnSoapHeaders (final List soapHeaders) {
    // Extract session information out of the supplied SOAP Headers
    String localeString = null;
    if (soapHeaders != null) for (Object header : soapHeaders) {
      if (header instanceof Localization) {
        final Localization localization = (Localization) header;
        localeString = localization.Locale;
        break;
      }
    }
    if (logger.isDetailTraceEnabled ( )) {
      logger.traceDetail ("Locale string from request: " + localeString);
    }
    return localeString;
  }
  // Builds the action that calls the engine for the current request
  private final PrivilegedExceptionAction sGetPEA (final Request request, ServerHelperNst shn) {
    // Builds, but does not run, the engine action. Its fields are read when the action runs under
    // doAs.
    try {
      final PrivilegedExceptionAction pea = new PrivilegedExceptionAction ( ) {
        public Object run ( ) throws Exception {
          // Make the appropriate call based on the incoming request type
          final EnginePort enginePort = shn.getEnginePort ( );
          final Response response;
          // The reference comparison matches because responseName was assigned these same string
          // literals in sHandleIncomingRequest.
          if (responseName == "GetObjectsResponse") {
            response = enginePort.getObjects (optionalCCC, (GetObjectRequest) request);
          } else if (responseName == "ExecuteChangesResponse") {
            final ExecuteChangesRequest ecRequest = (ExecuteChangesRequest) request;
            // Resolve XOP-included binary properties
            final ArrayList xopBinaryProps = ecRequest.getXopBinaryProperties ( );
            // XOP-included binary property values are resolved before the engine sees the request.
            if (xopBinaryProps != null && xopBinaryProps.size ( ) > 0) {
              Util.resolveXopBinaryProperties (xopBinaryProps);
            }
            // Upload content for the content handles
            final ArrayList contentHandles = ecRequest.getContentHandles ( );
            if (contentHandles != null && contentHandles.size( ) > 0) {
              // Clear impersonation from the call context while uploading, then restore it
              if (impToken != null) sSetCCCForImpersonation (optionalCCC, null);
              Util.uploadContent (contentHandles, shn.getNamingContext ( ), optionalCCC);
              if (impToken != null) sSetCCCForImpersonation (optionalCCC, impToken);
            }
            response = enginePort.executeChanges (optionalCCC, ecRequest);
          } else if (responseName == "ExecuteSearchResponse") {
            response = enginePort.executeSearch (optionalCCC, (SearchRequest) request);
          } else if (responseName == "GetContentResponse") {
            response = enginePort.getContent (optionalCCC, (GetContentRequest) request);
          } else if (responseName == "GetSearchMetadataResponse") {
            response = enginePort.getSearchMetadata (optionalCCC, (MetadataSearchRequest) request);
          } else {
            throw new EngineRuntimeException (ExceptionCode.TRANSPORT_WSI_UNEXPECTED_RESPONSE, responseName);
          }
          return response;
        }
      };
      return pea;
    } catch (Throwable t) {
      // rethrow throws t itself; the throw of its return value never runs and only satisfies the
      // compiler.
      throw rethrow (t);
    }
  }
  /**
   * Order of choice: the namespace noticed on an incoming request, then the SOAP 1.1 namespace for
   * binding type 1, otherwise SOAP 1.2. On the client, the noticed value stays null unless this
   * instance has handled an incoming request.
   */
  private final String bSoapEnvelopeNS ( ) {
    if (noticedSoapEnvelopeNamespace != null) {
      return noticedSoapEnvelopeNamespace;
    } else if (super.getBinding ( ).getType ( ) == 1) {
      return "http://schemas.xmlsoap.org/soap/envelope/";

    }
    return "http://www.w3.org/2003/05/soap-envelope";

  }
  /**
   * Gets a response or fault ready to serialize. It notifies the callback, registers prefixes, and
   * makes a server-side context with the request locale. It then starts the root part and writes
   * the envelope without headers. Finally it opens either the Fault element or the response
   * element.
   */
  private final SerializerContext sPrepareToSerializeResponse (final String respName, String requestOperationNamespace,
                                                               final String namespaceURI, final TokenWriterNst tokW,
                                                               final MultipartOutputStream moStr, final ServerCallbackNotifier callback,
                                                               final Locale requestLocale) throws IOException {
    final String contentType = moStr.getResponseContentType ( );
    // Notify the callback, if any
    if (callback != null) {
      callback.sayContentType (contentType);
      callback.sayFaultStream (moStr);
    }

    // Set up prefixes
    bSetNamespacePrefixes (tokW);
    final SerializerContext sCtx;
    try {
      sCtx = new SerializerContext (false, namespaceURI, tokW, isForTracing, false, requestLocale);
    } catch (EngineRuntimeException e) {
      throw e;  // Throwable catch is crafted but ERE OK
    } catch (Throwable t) {
      throw Util.ereOrIoeS (t, new String[] { respName });
    }
    tokW.setSerializerContext (sCtx);

    // Begin the root part
    moStr.startRootPart ( );

    // Build the SOAP envelope and start the body
    bStartXmlDocument (optionalCCC, tokW, /* isRequest */false, sCtx);

    // Application-specific code for the SOAP body
    if (respName == "Fault") {
      // Write the SOAP fault code and message
      sCtx.enterNamespacedElement (bSoapEnvelopeNS ( ), respName);
    } else {
      // Answer in the request's operation namespace, defaulting to the FileNet schema namespace
      if (requestOperationNamespace == null) {
        requestOperationNamespace = "http://www.fentanix.com/ns/fnce/2006/11/ws/schema";
      }
      // A null prefix binds the default namespace, so the response element is unprefixed and in
      // the same namespace as the request element.
      tokW.setPrefixForNamespace (null, requestOperationNamespace);
      sCtx.enterElement (respName);
    }
    return sCtx;
  }
  /**
   * Null values are skipped, so an absent header field never puts a null parameter.
   */
  private static final void sPutCCCParam (final ClientCallContext context, final String name, final Serializable value) {
    if (value != null) context.putParam (name, value);
  }
  /**
   * Puts or clears impusr and imptok. Clearing writes null directly, because sPutCCCParam would
   * skip nulls.
   */
  private void sSetCCCForImpersonation (final ClientCallContext context, final ImpersonationToken impToken) {
    // A null token clears the impersonation parameters
    if (impToken != null) {
      sPutCCCParam (context, "impusr", impToken.getImpersonationUsername ( ));
      sPutCCCParam (context, "imptok", impToken.getRawToken ( ));
    } else {
      context.putParam ("impusr", null);
      context.putParam ("imptok", null);
    }
  }
  /**
   * Fills loc, cliver with the endpoint's version, and wsi=true, then the impersonation parameters
   * if present. After that, the first ApiContext header adds the client type, build and thread ID.
   * A non-null ctx.version there replaces the endpoint version put into cliver earlier.
   */
  private ClientCallContext sCreateCCCBasedOnSoapHeaders (final List soapHeaders, final String localeString,
                                                          final int endpointWsdlVersion) {
    final ClientCallContext context = new ClientCallContext ( );
    sPutCCCParam (context, "loc", localeString);
    sPutCCCParam (context, "cliver", new Integer (endpointWsdlVersion));
    sPutCCCParam (context, "wsi", Boolean.TRUE);
    if (impToken != null) {
      sSetCCCForImpersonation (context, impToken);
    }
    if (soapHeaders != null) for (Object header : soapHeaders) {
      if (header instanceof ApiContext) {
        final ApiContext ctx = (ApiContext) header;
        sPutCCCParam (context, "clitype", ctx.type);
        sPutCCCParam (context, "cliver", ctx.version);
        sPutCCCParam (context, "clibuild", ctx.build);
        sPutCCCParam (context, "ctid", ctx.threadId);
        break;
      }
    }
    return context;
  }
  /**
   * Returns the name of the first principal the set's iterator yields, or null when the subject,
   * its set or that principal is missing.
   */
  private static final String sGetPrincipalName (final Subject subject) {
    if (subject == null) return null;
    final Set principals = subject.getPrincipals ( );
    if (principals == null) return null;
    final Iterator iterator = principals.iterator ( );
    if (! iterator.hasNext ( )) return null;
    final Principal principal = (Principal) iterator.next ( );
    return (principal == null) ? null : principal.getName ( );
  }

  /**
   * Serializers call this for each stream they send as an attachment. The helper holds it until
   * bCloseSoapEnvelopeAndWriteAttachments writes it out after the root part.
   */
  public final String registerAttachment (final int attachmentMode, final InputStream stream) {
    return aHelper.registerAttachment (attachmentMode, stream);
  }

  /**
   * Callbacks from incoming request handling to the hosting server.
   */
  public interface ServerCallbackNotifier {
    /**
     * Called from sPrepareToSerializeResponse with the framing stream's content type, before any
     * body bytes are written.
     */
    public void sayContentType (String contentType);
    /**
     * Receives the framing stream the response or fault is written through.
     */
    public void sayFaultStream (OutputStream faultStream);
    /**
     * Called with true only on the failure path, before the fault is written.
     */
    public void sayFault (boolean isFault);
    /**
     * The first notification made by sHandleIncomingRequest.
     */
    public void sayUserAgent (String userAgent);
    /**
     * Called only when the incoming Envelope's namespace was recorded.
     */
    public void saySoapNamespace (String namespace);
    // Called after sayUserAgent and saySoapNamespace
    public Object [] wsiAuthenticator (String username, String password,
                                       String binarySecurityToken, String binarySecurityTokenValueType,
                                       String securityHeaderXmlBlob);
  }
  // Rethrows any Throwable without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
    // The cast to T is erased at run time, so any Throwable, checked ones included, is thrown
    // without being declared.
    throw (T) thrown;
  }
}

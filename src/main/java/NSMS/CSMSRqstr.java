package NSMS;

import ISPack.CImageServer;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * The SMS_* function codes and CHK_SIZE used below are not declared in this class, so they come
 * from the three implemented interfaces. No method is synchronized and every request shares
 * m_sendStream and m_recvStream, so only one caller at a time may drive an instance: a request and
 * its reply have to stay together on the wire.
 */
public class CSMSRqstr implements SMSConst, SMSfOpenMode, SMSFunctionId
{
    /**
     * Port given to Connect; ConnectToSMS reuses it for every later reconnect, so it stays in
     * effect after a dropped connection.
     */
    private short       m_nPortId;
    /**
     * Host name or address text given to Connect and resolved again by the Socket constructor each
     * time ConnectToSMS runs.
     */
    private String      m_sIpAddress;
    /**
     * Null means not connected: each operation tests this and calls ConnectToSMS first, and the
     * catch blocks and DisconnectToSMS set it back to null after a failure.
     */
    private Socket      m_Socket;
    private String      m_ClientName;
    /**
     * Replies are read in exactly the order the server writes them; a reply left partly unread
     * would be taken as the start of the answer to the next request.
     */
    private DataInputStream   m_recvStream;
    /**
     * Buffered, so each request must end with flush before its status is read.
     */
    private DataOutputStream  m_sendStream;
    /**
     * Prefix that Connect and Disconnect put in front of m_errStr on failure; InitStrings clears
     * it.
     */
    private String      m_curOp;
    /**
     * Charset name used both to encode every string sent and to decode every string received; the
     * second and third Connect overloads replace it, and the new value then persists.
     */
    private String      SMSEncoding = "ISO8859_1";
    /**
     * Socket read timeout in milliseconds, applied only by ReadFile with a byte array and by
     * WriteFile; the other operations set 0, which means wait forever.
     */
    private int         WAIT_TIME = 60000;
    /**
     * Milliseconds that ReadFile with a byte array sleeps after a timeout before it retries;
     * WriteFile retries without a pause.
     */
    private int         READ_SLEEP_TIME = 30000;
    /**
     * Upper bound on attempts: with 3, attempts one to three run and the fourth entry fails at
     * once without sending anything.
     */
    private int         NO_OF_RETRYS = 3;
    /**
     * When false, writeToFile writes nothing, which also silences the stack traces passed through
     * getStackTrace.
     */
    private boolean     GENERATE_LOG = true;
    /**
     * Shared by ReadFile with a byte array and WriteFile; each entry adds one and each final
     * outcome resets it to 0, so when a call returns normally the count is back at 0 and only a
     * recursive retry sees more than 1.
     */
    private int         NoOfAttemptsSoFar = 0;
    /**
     * Text of the last failure, read by callers after a nonzero return; most operations clear it
     * on entry through InitStrings, so it only describes the latest call.
     */
    public String       m_errStr;

    /**
     * Leaves the instance unconnected and without an address; Connect must run before any
     * operation, because ConnectToSMS reads m_sIpAddress and m_nPortId.
     */
    public CSMSRqstr()
    {
        Init();
    }


    /**
     * Drops the stream and socket references without closing them and clears the error strings;
     * afterwards m_Socket is null, which the operations read as not connected.
     */
    void Init()
    {
        m_Socket = null;
        m_recvStream = null;
        m_sendStream = null;

        InitStrings();
    }

    /**
     * Run at the start of most operations so m_errStr only reports what the current call did.
     */
    void InitStrings()
    {
        m_errStr = "";
        m_curOp = "";
    }


    /**
     * Asks the server for the text of a status code over the current connection: it writes
     * SMS_GET_LAST_ERROR_INFO and the code, then reads a short byte length and that many bytes
     * decoded with SMSEncoding. Callers invoke it right after reading a nonzero status and before
     * sending anything else, so this reply lines up with this request. It never throws: any
     * failure closes the connection and comes back as message text, and the caller still returns
     * the server's original status.
     */
    String getSMSLastErrMsg(int nErrorCode)
    {
        try
        {
            // Clears any WAIT_TIME left on the socket by ReadFile or WriteFile, so the error text
            // is awaited without a limit.
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep)
        {
            // A failure to set the timeout is only logged; the request is still sent.
            getStackTrace(Excep);
        }

        try
        {
            m_sendStream.writeShort(SMS_GET_LAST_ERROR_INFO);
            m_sendStream.writeInt(nErrorCode);
            m_sendStream.flush();

            // The length is a signed short, so the text is at most 32767 bytes; 0 or a negative
            // length yields the fixed fallback message without reading further.
            short len = m_recvStream.readShort();
			if(len > 0)
			{
				byte[] temp = new byte[len];
				// readFully blocks until all len bytes arrive or throws EOFException, an
				// IOException handled below.
				m_recvStream.readFully(temp,0,len);
				return new String(temp, SMSEncoding);
			}
			else
                return  new String("Error Message not found");

        }
        catch(IOException e)
        {
            // Closing here sets m_Socket to null, so the caller's next operation reconnects
            // instead of reading the rest of a half-consumed reply.
            DisconnectToSMS();
            getStackTrace(e);
            return  (new String("SMSGetErrorMsg Failed due to an internal i/o error " + e.getMessage()));
        }
        catch(Exception e)
        {
            DisconnectToSMS();
            getStackTrace(e);
            return  (new String("SMSGetErrorMsg Failed due to an Exception " + e.getMessage()));
        }
        catch(Error e)
        {
            DisconnectToSMS();
            getStackTrace(e);
            return  (new String("SMSGetErrorMsg Failed due to an Error " + e.getMessage()));
        }
    }

    /**
     * Opens the socket and wraps it in buffered data streams of CHK_SIZE bytes each. Returns 0 on
     * success, or -1 with m_errStr set. On failure m_Socket is null, which is the state the
     * operations below test to decide whether to reconnect.
     */
    int ConnectToSMS()
    {
        try
       	{
		  try
		  {
	            // The Socket constructor resolves the host and connects in one blocking call; no
	            // connect timeout is passed.
	            m_Socket = new Socket (m_sIpAddress, m_nPortId);
        	    // The address logged is this machine's, from InetAddress.getLocalHost, together
        	    // with the local port of the new socket.
        	    if(CImageServer.DebugLog.isDebugEnabled())
        		    CImageServer.DebugLog.debug("ConnectToSMS = Connected with SMS:\r\n\t<IPAddress>" + InetAddress.getLocalHost().getHostAddress() + "</IPAddress> <LocalPort>" + m_Socket.getLocalPort() + "</LocalPort>");
		  }
		  catch(BindException e)
		  {
			  m_Socket = null;
			  m_errStr =  new String("Internal socket error - Binding to server failed [" + e.getMessage() + "]");
         		  getStackTrace(e);
			  return -1;
		  }
		  catch(NoRouteToHostException e)
		  {
			  m_Socket = null;
			  m_errStr = new String("Host unreachable, either the server does not exist on network or network is down [" + e.getMessage() + "]");
		  		 getStackTrace(e);
			  return -1;
		  }
		  catch(ConnectException e)
		  {
			  m_Socket = null;
			  m_errStr = new String("Connection refused, SMS server may not be running or the port number may be incorrect [" + e.getMessage() + "]");
		  		 getStackTrace(e);
			  return -1;
			}
		  catch(SocketException e)
		  {
			  m_Socket = null;
			  m_errStr = new String("Internal socket error on your machine [" + e.getMessage() + "]");
		  		 getStackTrace(e);
			  return -1;
		  }
		  catch(MalformedURLException e)
		  {
			  m_Socket = null;
			  m_errStr =  new String("Malformed URL, check your URL [" + e.getMessage() + "]");
		  		 getStackTrace(e);
			  return -1;
		  }
		  catch(ProtocolException e)
		  {
			  m_Socket = null;
			  m_errStr =  new String("Internal protocol error on your machine [" + e.getMessage() + "]");
		  		 getStackTrace(e);
			  return -1;
		  }
		  catch(UnknownHostException e)
		  {
			  m_Socket = null;
			  m_errStr = new String("Unknown host , Incorrect format of IP address [" + e.getMessage() + "]");
		  		 getStackTrace(e);
			  return -1;
		  }
		  catch(UnknownServiceException e)
		  {
			  m_Socket = null;
			  m_errStr =  new String("Internal i/o error - Service unknown [" + e.getMessage() + "]");
		  		 getStackTrace(e);
			  return -1;
		  }
        	  catch(IOException e)
		  {
			  // Passes any remaining IOException to the outer catch, which stores a general i/o
			  // message.
			  throw e;
		  }


		  try
		  {
		        // Each stream is set up in its own try so that a failure closes the socket already
		        // opened before the error moves on to the outer catch.
		        m_recvStream = new DataInputStream (new BufferedInputStream(m_Socket.getInputStream(), CHK_SIZE));
            
              }
		  catch(IOException e)
		  {
			  // If close itself throws, that IOException also reaches the outer catch, which still
			  // nulls m_Socket and returns -1.
			  m_Socket.close ();
			  m_Socket = null;
			  throw e;
		  }


		  try
		  {
			// Both streams buffer CHK_SIZE bytes, the same size WriteFile uses for the pieces it
			// writes.
			m_sendStream = new DataOutputStream (new BufferedOutputStream(m_Socket.getOutputStream(), CHK_SIZE));
		  }
		  catch(IOException e)
		  {
			  m_Socket.close ();
			  m_Socket = null;
			  throw e;
		  }
    
    
                // m_errStr is left as it was on success; Connect and the operations clear it
                // themselves.
                return 0;
    		}
            catch(IOException e)
            {
			// Every failure path in this method leaves m_Socket null and returns -1, which is what
			// the lazy reconnect in each operation relies on.
			m_Socket = null;
			m_errStr = new String("Internal i/o error on your machine. [" + e.getMessage() + "]");
		  			 getStackTrace(e);
			return -1;
            }
            catch(Exception e)
            {
			// Runtime exceptions land here, for example a negative nPortId such as -1, which the
			// short type allows and the Socket constructor rejects with IllegalArgumentException.
			m_Socket = null;
			m_errStr = new String("Exception in Connecting to socket. [" + e.getMessage() + "]");
		  			 getStackTrace(e);
			return -1;
            }
            catch(Error e)
            {
			// Errors such as OutOfMemoryError while allocating the stream buffers also become -1
			// instead of propagating.
			m_Socket = null;
			m_errStr = new String("Exception in Connecting to socket. [" + e.getMessage() + "]");
		  			 getStackTrace(e);
			return -1;
            }


    }

    /**
     * Closes the send stream, the receive stream and the socket in that order, each in its own try
     * so one failing close does not skip the rest. Closing the send stream first pushes out any
     * buffered request bytes. Returns 0, or -1 with m_errStr set when closing the socket fails; in
     * each caught case the field involved is null afterwards.
     */
    int DisconnectToSMS()
    {
        // Close the send stream

        try
        {
              // Closing a stream taken from a socket also closes the socket, so the later closes
              // find it already closed, and Socket.close on a closed socket has no effect.
              m_sendStream.close ();
              m_sendStream = null;

              if(CImageServer.DebugLog.isDebugEnabled())
  	            CImageServer.DebugLog.debug("DisconnectToSMS = Disconnected with SMS:\r\n\t<IPAddress>" + InetAddress.getLocalHost().getHostAddress() + "</IPAddress> <LocalPort>" + m_Socket.getLocalPort() + "</LocalPort>");

        }
    	catch(IOException e)
	  {
	      getStackTrace(e);
            // Nulled on failure too, so no later call reuses a broken stream.
            m_sendStream = null;
    	  }


        // Close the recv stream

        try
        {
               m_recvStream.close ();
               m_recvStream = null;
        }
    	catch(IOException e)
	{
          getStackTrace(e);
          m_recvStream = null;
        }


        // Close the socket descriptor

        try
        {
            m_Socket.close ();
            m_Socket = null;
        }
    	catch(IOException e)
	{
            // m_Socket is nulled before reporting, so the next operation reconnects even though
            // the close failed.
            m_Socket = null;
            m_errStr = new String( "Disconnecting from the server failed due to an internal i/o error on your machine [" + e.getMessage() + "]");
            getStackTrace(e);
            return -1;
        }
	catch(Exception e)
	{
            m_Socket = null;
            m_errStr = new String( "Disconnecting from the server failed due to an Exception on your machine [" + e.getMessage() + "]");
            getStackTrace(e);
            return -1;
        }
	catch(Error e)
	{
            m_Socket = null;
            m_errStr = new String( "Disconnecting from the server failed due to Error on your machine [" + e.getMessage() + "]");
            getStackTrace(e);
            return -1;
        }

        return 0;
    }

    /**
     * Stores the server address and port for this and every later reconnect, closes any current
     * connection, then opens a new one. Returns 0 on success, or -1 from ConnectToSMS with
     * m_errStr carrying the "SMS[Connect] Err Msg: " prefix. SMSEncoding and the timeout, sleep,
     * retry and log settings keep whatever an earlier call set.
     */
    public int Connect(String sIpAddress , short nPortId)
    {
	  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("Connect = After entering Connect SMS:\r\n\t<IPAddress>" + sIpAddress + "</IPAddress> <PortId>" + nPortId + "</PortId>");

        m_nPortId = nPortId;
        m_sIpAddress = sIpAddress;

        // A socket opened by an earlier Connect is closed before Init clears the references.
        Disconnect();
        Init();

        // Set after Init because Disconnect writes its own prefix here and Init clears it.
        m_curOp = new String("SMS[Connect] Err Msg: ");

        int status = ConnectToSMS();

        if(status != 0)
        {
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("Connect = Error in Connecting SMS:\r\n\t<IPAddress>" + sIpAddress + "</IPAddress> <PortId>" + nPortId + "</PortId> <Status>" + status + "</Status>");
            // For a refused connection the message reads "SMS[Connect] Err Msg: " followed by the
            // connection-refused text from ConnectToSMS.
            m_errStr = m_curOp + m_errStr;
        }
        else
            m_errStr = "";

	  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("Connect = Before returning from Connect SMS:\r\n\t<IPAddress>" + sIpAddress + "</IPAddress> <PortId>" + nPortId + "</PortId>");

        return (status);
    }

  /**
   * Same as the two-argument Connect but also replaces SMSEncoding; the new charset stays in
   * effect for later calls, including later two-argument connects, which do not reset it.
   */
  public int Connect(String sIpAddress , short nPortId, String SMSEncodingTmp)
    {
	  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("Connect = After entering Connect SMS:\r\n\t<IPAddress>" + sIpAddress + "</IPAddress> <PortId>" + nPortId + "</PortId>");

        m_nPortId = nPortId;
        m_sIpAddress = sIpAddress;
        // The name is not checked here; a charset Java does not know makes String.getBytes and new
        // String throw UnsupportedEncodingException, an IOException, inside an operation that
        // encodes or decodes text with it, which then closes the connection and returns -1.
        SMSEncoding = SMSEncodingTmp;

        Disconnect();
        Init();

        m_curOp = new String("SMS[Connect] Err Msg: ");

        int status = ConnectToSMS();

        if(status != 0)
        {
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("Connect = Error in Connecting SMS:\r\n\t<IPAddress>" + sIpAddress + "</IPAddress> <PortId>" + nPortId + "</PortId> <Status>" + status + "</Status>");
            m_errStr = m_curOp + m_errStr;
        }
        else
            m_errStr = "";

	  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("Connect = Before returning from Connect SMS:\r\n\t<IPAddress>" + sIpAddress + "</IPAddress> <PortId>" + nPortId + "</PortId>");

        return (status);
    }

  /**
   * Also sets the timeout, sleep time and retry limit used by ReadFile with a byte array and
   * WriteFile, plus whether writeToFile writes at all; these values stay until the next call to
   * this overload.
   */
  public int Connect(String sIpAddress , short nPortId, String SMSEncodingTmp, int SMSTimeoutTmp, int SleepTime, int RetryCount, boolean generate_log)
    {
	  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("Connect = After entering Connect SMS:\r\n\t<IPAddress>" + sIpAddress + "</IPAddress> <PortId>" + nPortId + "</PortId>");

        m_nPortId = nPortId;
        m_sIpAddress = sIpAddress;
        SMSEncoding = SMSEncodingTmp;
        // With 0 the socket never times out, so ReadFile with a byte array and WriteFile block
        // like the other operations and never retry.
        WAIT_TIME = SMSTimeoutTmp;
        READ_SLEEP_TIME = SleepTime;
        // With 0 the first entry already counts 1, which exceeds the limit, so those two
        // operations fail before sending anything.
        NO_OF_RETRYS = RetryCount;
        // Set before Disconnect, so with false even a failed disconnect here writes nothing to the
        // log.
        GENERATE_LOG = generate_log;

        Disconnect();
        Init();

        m_curOp = new String("SMS[Connect] Err Msg: ");

        int status = ConnectToSMS();

        if(status != 0)
        {
		if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("Connect = Error in Connecting SMS:\r\n\t<IPAddress>" + sIpAddress + "</IPAddress> <PortId>" + nPortId + "</PortId> <Status>" + status + "</Status>");
            m_errStr = m_curOp + m_errStr;
        }
        else
            m_errStr = "";

	  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("Connect = Before returning from Connect SMS:\r\n\t<IPAddress>" + sIpAddress + "</IPAddress> <PortId>" + nPortId + "</PortId>");

        return (status);
    }


    /**
     * Returns 0 at once when not connected, so calling it twice, or before Connect, does nothing.
     * Otherwise it runs DisconnectToSMS and, on failure, prefixes m_errStr with "SMS[Disconnect]
     * Err Msg: ".
     */
    public int Disconnect()
    {
	  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("Disconnect = After entering Disconnect:");

        if(m_Socket == null)
            return 0;

        m_curOp = new String("SMS[Disconnect] Err Msg: ");

        int status = DisconnectToSMS();

        if(status != 0)
        {
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("Disconnect = Error in Disconnecting SMS:\r\n\t<Status>" + status + "</Status>");
            m_errStr = m_curOp + m_errStr;
        }
        else
            m_errStr = "";

	  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("Disconnect = Before returning from Disconnect:");

        return status;
    }

    /**
     * Follows the pattern most operations share: clear the error strings, reconnect if m_Socket is
     * null, set timeout 0, write the function code and the serialized file structure, flush, and
     * read an int status. A nonzero status is returned unchanged after its text is fetched into
     * m_errStr; local failures close the connection and return -1, and a failed reconnect returns
     * ConnectToSMS's -1.
     */
    public int DeleteFile(CSMSFileStruct fileStruct)
    {
        InitStrings();

        // Reconnects with the address and port from the last Connect, which is how a call recovers
        // after an earlier failure nulled m_Socket.
        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                // ConnectToSMS already put the cause in m_errStr; this wraps it, so a refused
                // connection becomes "SMS[DeleteFile - Reconnecting to SMS Failed] Err Msg:
                // Connection refused, ...".
                m_errStr = new String("SMS[DeleteFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }

        try
        {
            // Resets any WAIT_TIME left by ReadFile with a byte array or WriteFile; 0 makes reads
            // block until the server answers or the connection drops.
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		   // A failure is only logged; the request is still sent with whatever timeout the socket
		   // already has.
		   writeToFile("SMS[DeleteFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }
        try
        {
            m_sendStream.writeShort(SMS_FILE_DELETE);
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            // Without this flush the request would stay in the CHK_SIZE buffer and readInt would
            // wait forever for a reply to bytes never sent.
            m_sendStream.flush();

            int returnValue = m_recvStream.readInt();

            if (returnValue != 0)
            {
                // getSMSLastErrMsg uses the same connection and must run before another request;
                // if it fails it closes the connection, yet the server's status is still what this
                // method returns.
                m_errStr = new String("SMS[DeleteFile] Err Msg: " + getSMSLastErrMsg(returnValue));
            }

            return(returnValue);
        }
        catch(IOException e)
        {
            // The message is built before DisconnectToSMS and stored after it, because
            // DisconnectToSMS may overwrite m_errStr with its own close failure; this way the
            // operation's message is the one the caller sees.
            String errMsg = new String("SMS[DeleteFile] Err Msg : IOException " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);
            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[DeleteFile] Err Msg: Exception" + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);
            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[DeleteFile] Err Msg: Error " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);
            return -1;
        }
    }


    /**
     * Reads m_nSize bytes with no timeout and no retry. The bytes are turned into a string with
     * SMSEncoding. An m_nSize of 0 gives an empty string.
     */
    public int ReadFile(CSMSFileStruct fileStruct, JPDBString outData)
    {

		  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("ReadFile = After entering ReadFile:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize>");
        InitStrings();

        if(m_Socket == null)
        {
  		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("ReadFile = m_Socket is null connecting to SMS:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize>");

	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[ReadFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }

        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		 writeToFile("SMS[ReadFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                 getStackTrace(Excep);
	  }
        try
        {
            int ReturnValue;

		  if(CImageServer.DebugLog.isDebugEnabled())
 	           CImageServer.DebugLog.debug("ReadFile = Before sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize>");

            m_sendStream.writeShort(SMS_FILE_READ);
            // The server learns the offset and size to read from the serialized structure; this
            // method then expects exactly m_nSize bytes back after a zero status.
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            m_sendStream.flush();

		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("ReadFile = After sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize>");

            ReturnValue = m_recvStream.readInt();

            if(ReturnValue != 0)
            {
				  if(CImageServer.DebugLog.isDebugEnabled())
        	             CImageServer.DebugLog.debug("ReadFile = readInt failed:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <ReturnValue>" + ReturnValue + "</ReturnValue>");

                  // outData is left untouched when the server reports an error.
                  m_errStr = new String("SMS[ReadFile] Err Msg: " + getSMSLastErrMsg(ReturnValue));
                  return(ReturnValue);
            }
            else
            {
			    // The buffer is sized from the caller's m_nSize, not from the reply; a negative
			    // m_nSize throws NegativeArraySizeException, which the Exception catch turns into
			    // -1 with the connection closed.
			    byte[] recvData = new byte[fileStruct.m_nSize];
			    int nBytesToBeRead = fileStruct.m_nSize;
			    int offset = 0, nBytesRead = 0;

			    while(nBytesToBeRead > 0)
			    {
			    		
					      if(CImageServer.DebugLog.isDebugEnabled())
        	            		CImageServer.DebugLog.debug("ReadFile = Before receving data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize>");

			      	  // read may return fewer bytes than asked, so offset and nBytesToBeRead track
			      	  // progress: m_nSize 10000 arriving as 4096, 4096 and 1808 moves offset to
			      	  // 4096, 8192 and 10000, and the loop stops with 0 remaining.
			      	  nBytesRead = m_recvStream.read(recvData, offset, nBytesToBeRead);

			    	  // A result of -1 means the server closed the stream; breaking leaves bytes
			    	  // outstanding, which the check below reports as an incomplete read.
			    	  if(nBytesRead <= 0)
					  break;

					      if(CImageServer.DebugLog.isDebugEnabled())
        	            		CImageServer.DebugLog.debug("ReadFile = After receving data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <nBytesRead>" + nBytesRead + "</nBytesRead>");

				offset  += nBytesRead;
				nBytesToBeRead -= nBytesRead;
			    }


			    if(nBytesToBeRead != 0)
			    {
					      if(CImageServer.DebugLog.isDebugEnabled())
        	            		CImageServer.DebugLog.debug("ReadFile = nBytesToBeRead!=0 error :\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <nBytesToBeRead>" + nBytesToBeRead + "</nBytesToBeRead>");

				m_errStr = new String("SMS[ReadFile] Err Msg: Read not completed");
		   		writeToFile("SMS[ReadFile] Err Msg: Read not completed");
			    	// The short read becomes -1 and outData keeps its old value.
			    	ReturnValue = -1;
			    }
            		    else
            		    {
			    	// With the default ISO8859_1 every byte maps to exactly one char, so the
			    	// string's length equals m_nSize.
			    	outData.value = new String(recvData, SMSEncoding);
            		    }
            }

		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("ReadFile = Before returning from ReadFile:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize>");

            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[ReadFile - IOException while marshalling] Err Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);
            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[ReadFile - Exception while marshalling] Err Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);
            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[ReadFile - Error while marshalling] Err Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);
            return -1;
        }

    }



    /**
     * Variant of ReadFile that copies raw bytes into outData and survives timeouts. It applies
     * WAIT_TIME to the socket; a read that times out closes the connection, sleeps READ_SLEEP_TIME
     * and calls this method again, which resends the whole request on a new connection.
     * NoOfAttemptsSoFar bounds that recursion; every path that ends the call resets it to 0, while
     * the timeout path leaves it for the next attempt to count on.
     */
    public int ReadFile(CSMSFileStruct fileStruct, byte[] outData )
    {
          // Counted before the limit check, so a retry sees the count of the attempt before it
          // plus one.
          NoOfAttemptsSoFar++;

		  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("ReadFile = After entering ReadFile:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

		// Example with NO_OF_RETRYS 3, WAIT_TIME 60000 and READ_SLEEP_TIME 30000: if three
		// attempts each time out once and sleep 30 s, the fourth entry lands here about 270 s
		// after the first call.
		if(NoOfAttemptsSoFar > NO_OF_RETRYS)
		{
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("ReadFile = No of attempts exceeded:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

			this.m_errStr = new String("SMS[ReadFile - Operation timed out]");
			// Reset so the next caller starts counting from zero.
			NoOfAttemptsSoFar = 0;
			writeToFile("SMS[ReadFile - Operation timed out]. " + NO_OF_RETRYS + " number of retry's were carried out Unsuccessfully.");
        		return -1;
		}

		
        // Placed after the limit check so the timed-out message above is not wiped; on a retry it
        // clears the previous attempt's text.
        InitStrings();

        if(m_Socket == null)
        {
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("ReadFile = m_Socket is null connecting to SMS:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[ReadFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                writeToFile("SMS[ReadFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                // A failed reconnect ends the call instead of retrying, so the counter goes back
                // to 0.
                NoOfAttemptsSoFar = 0;
                return conStatus;
            }

        }

        try
        {
            // Any blocking read longer than WAIT_TIME throws SocketTimeoutException, an
            // InterruptedIOException handled by the retry catch below; the setting stays on the
            // socket until another operation sets 0.
            m_Socket.setSoTimeout(WAIT_TIME);
        }
        catch(SocketException Excep){
		 writeToFile("SMS[ReadFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                 getStackTrace(Excep);
	  }
        try
        {
            int ReturnValue;

		  if(CImageServer.DebugLog.isDebugEnabled())
 	           CImageServer.DebugLog.debug("ReadFile = Before sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

            m_sendStream.writeShort(SMS_FILE_READ);
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            m_sendStream.flush();

		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("ReadFile = After sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");


            ReturnValue = m_recvStream.readInt();

            if(ReturnValue != 0)
            {
        	    
		if(CImageServer.DebugLog.isDebugEnabled())
        	  CImageServer.DebugLog.debug("ReadFile = readInt failed:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar> <ReturnValue>" + ReturnValue + "</ReturnValue>");

                	m_errStr = new String("SMS[ReadFile] Err Msg: " + getSMSLastErrMsg(ReturnValue));

			// Server errors are not retried; the call ends here with the server's code.
			NoOfAttemptsSoFar = 0;
		   	writeToFile("SMS[ReadFile] Err Msg: " + m_errStr);
			return(ReturnValue);
            }
            else
            {
			    byte[] recvData = new byte[fileStruct.m_nSize];
		    	   int nBytesToBeRead = fileStruct.m_nSize;
		    	   int offset = 0, nBytesRead = 0;

			    while(nBytesToBeRead > 0)
			    {
			    	    if(CImageServer.DebugLog.isDebugEnabled())
        	            	  CImageServer.DebugLog.debug("ReadFile =Before receving data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

			      	  nBytesRead = m_recvStream.read(recvData,offset,nBytesToBeRead);

			    	  if(nBytesRead <= 0)
					  break;
					  
				offset += nBytesRead;
				nBytesToBeRead -= nBytesRead;

	                   if(CImageServer.DebugLog.isDebugEnabled())
        	            CImageServer.DebugLog.debug("ReadFile =After receving data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar> <nBytesRead>" + nBytesRead + "</nBytesRead>");
			    }

			    if(nBytesToBeRead != 0)
			    {
 	                  if(CImageServer.DebugLog.isDebugEnabled())
        	            CImageServer.DebugLog.debug("ReadFile =nBytesToBeRead!=0 error:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar> <nBytesToBeRead>" + nBytesToBeRead + "</nBytesToBeRead>");

				m_errStr = new String("SMS[ReadFile] Err Msg: Read not completed");
		   		writeToFile("SMS[ReadFile] Err Msg: Read not completed");
			    	ReturnValue = -1;
			    }
		  	    else
			    	System.arraycopy(recvData,0,outData,0,fileStruct.m_nSize);
            }

		// Reached on success and on a short read alike, so neither case is retried.
		NoOfAttemptsSoFar = 0;

        	    if(CImageServer.DebugLog.isDebugEnabled())
            	    CImageServer.DebugLog.debug("ReadFile =Before returning from ReadFile:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

            return(ReturnValue);
        }
        catch(InterruptedIOException IntExcep)
        {
	    	// The old connection may still carry part of the late reply, so it is dropped and the
	    	// retry reconnects, keeping that data from being read as the next status.
	    	DisconnectToSMS();	
	       writeToFile("SMS[ReadFile] : The operation has been Timed Out. "+ IntExcep.getMessage());

		try

		{
	    	// Blocks the calling thread for the whole pause.
	    	Thread.sleep(READ_SLEEP_TIME);
		}
		catch(InterruptedException IntExcep2)
		{
		       // If interrupted, the pause ends early and the retry starts at once; catching
		       // InterruptedException clears the thread's interrupt flag.
		       writeToFile("SMS[ReadFile] : Wait Time not set.");
                getStackTrace(IntExcep2);
		}

	       	// The counter is not reset before recursing, which is what stops the retries once
	       	// NO_OF_RETRYS is passed; the retry's result becomes this call's result.
	       	int stat =  ReadFile(fileStruct,outData);
		// Logged after the retry returns, so in SMSClient.Log the retry's entries come before this
		// timeout's stack trace.
		getStackTrace(IntExcep);

		return stat;
	   }
	catch(IOException e)
        {
            String errMsg = new String("SMS[ReadFile - IOException while marshalling] Err Msg: " + e.getMessage());
                   writeToFile("SMS[ReadFile - IOException while marshalling] Err Msg: " + e.getMessage());
    	    	 DisconnectToSMS();		
     // Non-timeout i/o errors are final: the connection is closed and the counter reset.
     NoOfAttemptsSoFar = 0;
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[ReadFile - Exception while marshalling] Err Msg: " + e.getMessage());
                   writeToFile("SMS[ReadFile - Exception while marshalling] Err Msg: " + e.getMessage());
    	    	 DisconnectToSMS();		
     NoOfAttemptsSoFar = 0;
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[ReadFile - Error while marshalling] Err Msg: " + e.getMessage());
                  writeToFile("SMS[ReadFile - Error while marshalling] Err Msg: " + e.getMessage());
    	    	 DisconnectToSMS();		
     NoOfAttemptsSoFar = 0;
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }


    /**
     * Sends SMS_FILE_GET_SIZE with the file structure; after a zero status the reply carries one
     * more int, the size, which goes into Size.value. On any other outcome Size.value is left as
     * it was.
     */
    public int GetFileSize(CSMSFileStruct fileStruct, JPDBInteger Size)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[GetFileSize - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }

        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
			  writeToFile("SMS[GetFileSize] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }


        try
        {
            m_sendStream.writeShort(SMS_FILE_GET_SIZE);
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            m_sendStream.flush();

            int ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
                Size.value = m_recvStream.readInt();
            }
            else
            {
                m_errStr = new String("SMS[GetFileSize] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }

            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[GetFileSize - IOException while marshalling] Err Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);
            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[GetFileSize - Exception while marshalling] Err Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);
            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[GetFileSize - Error while marshalling] Err Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);
            return -1;
        }

    }

    /**
     * Uploads m_nSize bytes of outData in two phases: the request header goes out and the server's
     * first status acts as a go-ahead, then the data is streamed in pieces and a second status
     * reports the result. WAIT_TIME applies to both status reads; a timeout closes the socket and
     * calls this method again at once, resending header and data, bounded by NoOfAttemptsSoFar in
     * the same way as ReadFile with a byte array.
     */
    public int WriteFile(CSMSFileStruct fileStruct, byte[] outData)
    {
	// Shares the counter with ReadFile with a byte array; because both reset it on every final
	// outcome, a call made after another has returned starts at 1.
	NoOfAttemptsSoFar++;

	  if(CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug("WriteFile = After entering WriteFile:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");
 
	if(NoOfAttemptsSoFar > NO_OF_RETRYS)
	{
	  if(CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug("WriteFile = No of attempts exceeded:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

		this.m_errStr = new String("SMS[WriteFile - Operation timed out]");
		NoOfAttemptsSoFar = 0;
		writeToFile("SMS[WriteFile - Operation timed out]. " + NO_OF_RETRYS + " number of retry's were carried out Unsuccessfully.");
        	return -1;
	}

	
        InitStrings();

        if(m_Socket == null)
        {
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("WriteFile = m_Socket is null connecting to SMS:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[WriteFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                writeToFile("SMS[WriteFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
	     NoOfAttemptsSoFar = 0;
                return conStatus;
            }

        }

        try
        {
            // setSoTimeout only limits reads, so the upload itself is never timed out by it; only
            // the two readInt calls are.
            m_Socket.setSoTimeout(WAIT_TIME);
        }
        catch(SocketException Excep){
		 writeToFile("SMS[WriteFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                 getStackTrace(Excep);
	  }

        try
        {

            // retstatus is assigned only on the go-ahead branch; the other branch returns first,
            // which satisfies Java's definite assignment rule.
            int ReturnValue;
            int retstatus;

		  if(CImageServer.DebugLog.isDebugEnabled())
 	           CImageServer.DebugLog.debug("WriteFile = Before sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

            m_sendStream.writeShort(SMS_FILE_WRITE);
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            m_sendStream.flush();

		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("WriteFile = After sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

            // First status: nonzero means the server refused the write before any data was sent,
            // so the data is never written.
            ReturnValue = m_recvStream.readInt();

            if(ReturnValue != 0)
            {
        	    
		if(CImageServer.DebugLog.isDebugEnabled())
        	  CImageServer.DebugLog.debug("WriteFile = readInt failed:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar> <ReturnValue>" + ReturnValue + "</ReturnValue>");

                m_errStr = new String("SMS[WriteFile] : " + getSMSLastErrMsg(ReturnValue));
		        NoOfAttemptsSoFar = 0;
			   writeToFile("SMS[WriteFile] : " + m_errStr);
			   return(ReturnValue);
            }
            else
            {
				// The data is written in pieces of at most CHK_SIZE (634880) bytes, matching the output
				// buffer. For example, m_nSize 1000000 is written as 634880 bytes and then 365120
				// bytes. outData must hold at least m_nSize bytes.
				int chkSize = CHK_SIZE;
		    		int nBytesWritten = 0;
			  	int nBytesToBeWritten = fileStruct.m_nSize;
				// With m_nSize 0 the loop is skipped and only the final status is awaited.
				while(nBytesToBeWritten > 0 )
				{
					    if(CImageServer.DebugLog.isDebugEnabled())
        	                CImageServer.DebugLog.debug("WriteFile = Before receving data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

					if(chkSize  > nBytesToBeWritten)
						chkSize = nBytesToBeWritten;

					// outData must hold at least m_nSize bytes; a shorter array throws
					// IndexOutOfBoundsException, handled by the Exception catch after part of the
					// data may already have gone out.
					m_sendStream.write(outData,nBytesWritten,chkSize);

					nBytesWritten += chkSize;
					nBytesToBeWritten -= chkSize;
					
					if(CImageServer.DebugLog.isDebugEnabled())
        	                CImageServer.DebugLog.debug("WriteFile = After receving data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar> <nBytesToBeWritten>" + nBytesToBeWritten + "</nBytesToBeWritten>");
				}
		    		// Pushes out the last piece still in the buffer, which the server needs before
		    		// it can send the final status.
		    		m_sendStream.flush();
						

				retstatus = m_recvStream.readInt();
				// The counter is reset only once the final status has arrived, so a timeout while
				// waiting for it counts as an attempt.
				NoOfAttemptsSoFar = 0;
				if(retstatus != 0)
		    		{
					    if(CImageServer.DebugLog.isDebugEnabled())
        	                CImageServer.DebugLog.debug("WriteFile = raedInt last failed:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar> <Status>" + retstatus + "</Status>");
					// The text for the final status is fetched, but retstatus itself is still what
					// the caller gets back.
					m_errStr = new String("SMS[WriteFile] Err Msg: " + getSMSLastErrMsg(retstatus));
		    		}
            }

            	    if(CImageServer.DebugLog.isDebugEnabled())
                    CImageServer.DebugLog.debug("WriteFile = Before returning from WriteFile:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <NoOfAttemptsSoFar>" + NoOfAttemptsSoFar + "</NoOfAttemptsSoFar>");

            // 0 means the whole write succeeded; otherwise this is the server's final status.
            return(retstatus);
        }
        catch(InterruptedIOException IntExcep)
        {
	    	 // Unlike ReadFile, only the socket is closed and nulled here, with no pause; the
	    	 // stream fields are replaced when the retry's ConnectToSMS succeeds.
	    	 try
	    	 {
		    	m_Socket.close();
	    	 }
	    	 catch(IOException ex)
	    	 {
        		getStackTrace(ex);		 	 }

	    	// Nulling m_Socket is what makes the recursive call reconnect.
	    	m_Socket = null;
	       writeToFile("SMS[WriteFile] : The operation has been Timed Out. "+ IntExcep.getMessage());

	       // Resends the header and all m_nSize bytes; with WAIT_TIME 60000 and NO_OF_RETRYS 3,
	       // three attempts that each time out once spend about 180 s waiting before the fourth
	       // entry gives up.
	       int stat =  WriteFile(fileStruct,outData);
		// Logged after the retry returns, so the retry's log entries come first.
		getStackTrace(IntExcep);

		return stat;
	    }
        catch(IOException e)
        {
            String errMsg = new String("SMS[WriteFile] IOException Msg: " + e.getMessage());
			   writeToFile(errMsg);
    	    DisconnectToSMS();
            	  // Non-timeout failures are final, so the counter is reset here.
            	  NoOfAttemptsSoFar = 0;			
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[WriteFile] Exception Msg: " + e.getMessage());
			   writeToFile(errMsg);
    	    DisconnectToSMS();
            	  NoOfAttemptsSoFar = 0;			
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[WriteFile] Error Msg: " + e.getMessage());
			   writeToFile(errMsg);
    	    DisconnectToSMS();
            	  NoOfAttemptsSoFar = 0;			
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }

    }

    /**
     * Sends SMS_FILE_CHANGE_SIZE, the file structure and the new size as an int, and returns the
     * server status; no payload comes back.
     */
    public int ChangeFileSize(CSMSFileStruct fileStruct, int Size)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[ChangeFileSize - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }

        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
			  writeToFile("SMS[ChangeFileSize] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }

        try
        {
            m_sendStream.writeShort(SMS_FILE_CHANGE_SIZE);
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            // Written after the structure, matching the order in which the request is laid out on
            // the wire.
            m_sendStream.writeInt(Size);
            m_sendStream.flush();

            int returnValue = m_recvStream.readInt();

            if(returnValue != 0)
            {
                   m_errStr = new String("SMS[ChangeFileSize] Err Msg: " + getSMSLastErrMsg(returnValue));
            }
            return(returnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[ChangeFileSize] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[ChangeFileSize] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[ChangeFileSize] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }


    /**
     * Requests NumPages pages starting at PageNo; after a zero status the reply is an int byte
     * count and that many bytes, read through readSizedBlock and appended to outData. outData is
     * not cleared first, so repeated calls with one stream gather the pages in call order.
     */
    public int FetchPage(CSMSFileStruct fileStruct, short PageNo , short NumPages,ByteArrayOutputStream outData)
    {
		  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("FetchPage = After entering FetchPage:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
        InitStrings();

        if(m_Socket == null)
        {
		  
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPage = m_Socket is null connecting to SMS:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[FetchPage - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {

            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[FetchPage] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }
        try
        {
            int ReturnValue;
		  if(CImageServer.DebugLog.isDebugEnabled())
 	           CImageServer.DebugLog.debug("FetchPage = Before sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
            m_sendStream.writeShort(SMS_FILE_GET_PAGE);
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            // Both values go out as 16-bit numbers right after the structure.
            m_sendStream.writeShort(PageNo);
            m_sendStream.writeShort(NumPages);
            m_sendStream.flush();

		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPage = After sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");

            ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
                // Byte count sent by the server; a negative value makes readSizedBlock throw,
                // which closes the connection and returns -1.
                int pageSize = m_recvStream.readInt();
  		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPage = Before reading data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
                // Reading in pieces through readSizedBlock keeps a bad count from allocating one
                // huge array up front.
                byte[] out = readSizedBlock(pageSize);

                if(CImageServer.DebugLog.isDebugEnabled())
                  CImageServer.DebugLog.debug("FetchPage = After reading data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
                // ByteArrayOutputStream.write appends, so earlier contents of outData stay in
                // front of this page data.
                outData.write(out,0,pageSize);
            }
            else
            {
                if(CImageServer.DebugLog.isDebugEnabled())
                  CImageServer.DebugLog.debug("FetchPage = readInt failed:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo> <ReturnValue>" + ReturnValue + "</ReturnValue>");

                // outData gets nothing on a server error; only m_errStr describes the failure.
                m_errStr = new String("SMS[FetchPage] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPage = Before returning from FetchPage:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");


            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[FetchPage] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[FetchPage] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[FetchPage] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }


    // Fetches a range of pages
    
    public int FetchPageRange(CSMSFileStruct fileStruct, short StartPageNo,short EndPageNo, ByteArrayOutputStream outData)
    {
		  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("FetchPageRange = After entering FetchPageRange:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");

        InitStrings();

        if(m_Socket == null)
        {
		  
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPageRange = m_Socket is null connecting to SMS:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");

	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[FetchPageRange - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {

            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[FetchPageRange] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }
        try
        {
            int ReturnValue;
		  if(CImageServer.DebugLog.isDebugEnabled())
 	           CImageServer.DebugLog.debug("FetchPageRange = Before sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
            m_sendStream.writeShort(SMS_FILE_GET_PAGE_RANGE);
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            // Start and end go out as shorts in that order, right after the structure.
            m_sendStream.writeShort(StartPageNo);
            m_sendStream.writeShort(EndPageNo);
            m_sendStream.flush();

		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPageRange = After sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");

            ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
                int pageSize = m_recvStream.readInt();
  		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPageRange = Before reading data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
                byte[] out = readSizedBlock(pageSize);

                if(CImageServer.DebugLog.isDebugEnabled())
                  CImageServer.DebugLog.debug("FetchPageRange = After reading data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");
                // Appended after any bytes outData already holds.
                outData.write(out,0,pageSize);
            }
            else
            {
                if(CImageServer.DebugLog.isDebugEnabled())
                  CImageServer.DebugLog.debug("FetchPageRange = readInt failed:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <ReturnValue>" + ReturnValue + "</ReturnValue>");

                m_errStr = new String("SMS[FetchPageRange] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPageRange = Before returning from FetchPageRange:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>");


            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[FetchPageRange] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[FetchPageRange] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[FetchPageRange] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Same wire layout as FetchPage, a page number and a count after the structure, but under the
     * SMS_FILE_GET_PDFPAGE code; the payload is appended to outData.
     */
    public int FetchPdfPage(CSMSFileStruct fileStruct, short PageNo , short NumPages,ByteArrayOutputStream outData)
    {
		  if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("FetchPdfPage = After entering FetchPdfPage:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
        InitStrings();

        if(m_Socket == null)
        {
		  
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPdfPage = m_Socket is null connecting to SMS:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[FetchPdfPage - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {

            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[FetchPdfPage] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }
        try
        {
            int ReturnValue;
		  if(CImageServer.DebugLog.isDebugEnabled())
 	           CImageServer.DebugLog.debug("FetchPdfPage = Before sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
            m_sendStream.writeShort(SMS_FILE_GET_PDFPAGE);
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            m_sendStream.writeShort(PageNo);
            m_sendStream.writeShort(NumPages);
            m_sendStream.flush();

		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPdfPage = After sending FileStruct:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");

            ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
                int pageSize = m_recvStream.readInt();
  		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPdfPage = Before reading data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
                byte[] out = readSizedBlock(pageSize);
                if(CImageServer.DebugLog.isDebugEnabled())
                  CImageServer.DebugLog.debug("FetchPdfPage = After reading data from socket:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");
                outData.write(out,0,pageSize);
            }
            else
            {
                if(CImageServer.DebugLog.isDebugEnabled())
                  CImageServer.DebugLog.debug("FetchPdfPage = readInt failed:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo> <ReturnValue>" + ReturnValue + "</ReturnValue>");

                m_errStr = new String("SMS[FetchPdfPage] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }
		  if(CImageServer.DebugLog.isDebugEnabled())
        	    CImageServer.DebugLog.debug("FetchPdfPage = Before returning from FetchPdfPage:\r\n\t<PNFile>" + fileStruct.m_sFileName + "</PNFile> <VolumeName>" + fileStruct.m_sVolName + "</Volumename> <DocOffset>" + fileStruct.m_nOffset + "</DocOffset> <DocSize>" + fileStruct.m_nSize + "</DocSize> <PageNo>" + PageNo + "</PageNo>");


            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[FetchPdfPage] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[FetchPdfPage] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[FetchPdfPage] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Sends the same SMS_FILE_GET_PAGE_RANGE code as FetchPageRange but with three shorts after
     * the structure: PageNo, NumPages and NumPagesToRetreive, in that order. After a zero status
     * it reads an int byte count and the bytes, and stores them decoded with SMSEncoding in
     * outData.value rather than appending to a stream.
     */
    public int GetPageChkRange(CSMSFileStruct fileStruct, short PageNo , short NumPages, short NumPagesToRetreive,JPDBString outData)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[GetPageChk - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {

            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[GetPageChk] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }
        try
        {
            int ReturnValue;

            m_sendStream.writeShort(SMS_FILE_GET_PAGE_RANGE);
            fileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            m_sendStream.writeShort(PageNo);
            m_sendStream.writeShort(NumPages);
            m_sendStream.writeShort(NumPagesToRetreive);
            m_sendStream.flush();

            ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
                int pageSize = m_recvStream.readInt();
                byte[] recvData = readSizedBlock(pageSize);
                // outData.value is only replaced on success.
                outData.value = new String(recvData, SMSEncoding);
            }
            else
            {
                m_errStr = new String("SMS[GetPageChkRange] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }

            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[GetPageChkRange] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[GetPageChkRange] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[GetPageChkRange] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Sends SMS_FILE_MOVE with two file structures, source first then destination; swapping the
     * arguments swaps their roles on the server. Only a status comes back.
     */
    public int MoveFile(CSMSFileStruct srcFile, CSMSFileStruct destFile)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[MoveFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[MoveFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }

        try
        {
            m_sendStream.writeShort(SMS_FILE_MOVE);
            srcFile.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            destFile.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            m_sendStream.flush();

            int returnValue = m_recvStream.readInt();

            if(returnValue != 0)
            {
                m_errStr = new String("SMS[MoveFile] Err Msg: " + getSMSLastErrMsg(returnValue));
            }

            return(returnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[MoveFile] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[MoveFile] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[MoveFile] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Same two-structure request as MoveFile, source then destination, under SMS_FILE_COPY_CHUNK;
     * only a status comes back.
     */
    public int CopyFileChunk(CSMSFileStruct srcFile, CSMSFileStruct destFile)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[CopyFileChunk - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }

        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[CopyFileChunk] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }

        try
        {
            m_sendStream.writeShort(SMS_FILE_COPY_CHUNK);
            srcFile.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            destFile.SendCSMSFileStruct(m_sendStream, SMSEncoding);
            m_sendStream.flush();

            int returnValue = m_recvStream.readInt();

            if(returnValue != 0)
            {
                m_errStr = new String("SMS[CopyFileChunk] Err Msg: " + getSMSLastErrMsg(returnValue));
            }

            return(returnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[CopyFileChunk] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[CopyFileChunk] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[CopyFileChunk] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Looks a volume up by volInfo.label: the label goes out as a short byte count and its bytes,
     * and after a zero status volInfo.RecvVolInfo fills the same object from the reply.
     */
    public int GetVolumeInfo(SMSVolumeInfo volInfo)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[GetVolumeInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[GetVolumeInfo] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }
        try
        {
            m_sendStream.writeShort(SMS_GET_VOLUME_INFO);

		// The count is of encoded bytes, not chars, so it stays correct for multi-byte charsets;
		// with ISO8859_1 the label "VOL1" is sent as 4 followed by four bytes. Labels must encode
		// to at most 32767 bytes to fit the short and the cast below.
		m_sendStream.writeShort(volInfo.label.getBytes(SMSEncoding).length);
            m_sendStream.write(volInfo.label.getBytes(SMSEncoding),0,(short)volInfo.label.getBytes(SMSEncoding).length);
            m_sendStream.flush();

            int ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
                // RecvVolInfo reads from m_recvStream with the same charset, so it has to consume
                // exactly the fields the server sends for one volume or later replies shift.
                volInfo.RecvVolInfo(m_recvStream,SMSEncoding);
            }
            else
            {
                m_errStr = new String("SMS[GetVolumeInfo] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }

            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[GetVolumeInfo] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[GetVolumeInfo] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[GetVolumeInfo] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }


    /**
     * Same request as GetVolumeInfo under SMS_GET_COMPLETE_VOLUME_INFO; the reply adds, after the
     * volume fields, a path as a short byte count and bytes, stored in DiskVolBlockPath.value.
     */
    public int GetCompleteVolumeInfo(SMSVolumeInfo volInfo, JPDBString DiskVolBlockPath)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[GetVolumeInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }

        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[CopyFileChunk] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }
        try
        {
            m_sendStream.writeShort(SMS_GET_COMPLETE_VOLUME_INFO);

		m_sendStream.writeShort(volInfo.label.getBytes(SMSEncoding).length);
            m_sendStream.write(volInfo.label.getBytes(SMSEncoding),0,(short)volInfo.label.getBytes(SMSEncoding).length);
            m_sendStream.flush();

            int ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
                volInfo.RecvVolInfo(m_recvStream,SMSEncoding);
                // A signed short, so the path is at most 32767 bytes; a negative count makes the
                // array allocation throw NegativeArraySizeException, caught as an Exception, which
                // closes the connection.
                short PathSize = m_recvStream.readShort();
			byte[] recvData = new byte[PathSize];
                // readFully waits for the whole path, where a single read could return only part
                // of it.
                m_recvStream.readFully(recvData,0,PathSize);
                DiskVolBlockPath.value = new String(recvData,SMSEncoding);
            }
            else
            {
                m_errStr = new String("SMS[GetVolumeInfo] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }

            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[GetVolumeInfo] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[GetVolumeInfo] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[GetVolumeInfo] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Sends only SMS_GET_VOLUME_LIST; the reply is a short count followed by that many volume
     * records, each read into a new SMSVolumeInfo and appended to volumeList. volumeList is not
     * cleared, so existing entries stay in front.
     */
    public int GetVolumeList(JPDBShort noOfVol, Vector volumeList)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[GetVolumeList - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[GetVolumeList] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }
        try
        {
            m_sendStream.writeShort(SMS_GET_VOLUME_LIST);
            m_sendStream.flush();

            int ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
                short NoVolumes = m_recvStream.readShort();
                // Set before the records are read, so if reading fails midway noOfVol holds the
                // full count while volumeList has fewer new entries.
                noOfVol.value =  NoVolumes;

			// A zero or negative count adds nothing, yet the call still returns 0.
			if (NoVolumes > 0)
			{
				for(short i = 0; i < NoVolumes; i++)
				{
					SMSVolumeInfo volInfo = new SMSVolumeInfo();
					volInfo.RecvVolInfo(m_recvStream,SMSEncoding);
					volumeList.addElement(volInfo);
				}
			}
            }
            else
            {
                m_errStr = new String("SMS[GetVolumeList] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }

            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[GetVolumeList] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[GetVolumeList] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[GetVolumeList] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Sends the entries of pnList and fills vFileList from the reply: each returned record is read
     * into an SMSFileInfo and stored with pnName as key and pnPath as value. Because HashMap.put
     * replaces equal keys, a reply of 5 records sharing one name leaves totalRecords at 5 but a
     * single map entry holding the last path.
     */
    public int GetPNList(Vector pnList, JPDBShort totalRecords, HashMap vFileList)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[GetPNList - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[GetPNList] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }
        try
        {
            m_sendStream.writeShort(SMS_GET_PN_LIST);
            // Every element must be an SMSFileInfo; anything else throws ClassCastException,
            // caught as an Exception, which closes the connection and returns -1.
            int NumFiles = pnList.size();
            // writeShort sends only the low 16 bits, so the list should hold at most 32767 entries
            // for the count to match the records that follow.
            m_sendStream.writeShort(NumFiles);

		for (short i = 0; i < NumFiles; i++)
		{
	            SMSFileInfo fileInfo = (SMSFileInfo)pnList.elementAt(i);
			fileInfo.SendFileInfo(m_sendStream,SMSEncoding);
		}

            m_sendStream.flush();

            int ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
                short NoRecords = m_recvStream.readShort();
                totalRecords.value =  NoRecords;

			// A zero or negative count leaves vFileList unchanged but still returns 0.
			if (NoRecords > 0)
			{
				for(short i = 0; i < NoRecords; i++)
				{
					SMSFileInfo fileInfo = new SMSFileInfo();
					fileInfo.RecvFileInfo(m_recvStream,SMSEncoding);
					vFileList.put(fileInfo.pnName,fileInfo.pnPath);
				}
			}
            }
            else
            {
                m_errStr = new String("SMS[GetPNList] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }

            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[GetPNList] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[GetPNList] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[GetPNList] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Stores outData under recFileName on the server: the name goes out as a short byte count and
     * bytes, then the data the same way, and only a status comes back.
     */
    public int SetSiterecoveryInfo(String recFileName, byte[] outData)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[SetSiterecoveryInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[SetSiterecoveryInfo] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }

        try
        {
            m_sendStream.writeShort(SMS_SET_RECOVERY_INFO);

			m_sendStream.writeShort(recFileName.getBytes(SMSEncoding).length);
			
			m_sendStream.write(recFileName.getBytes(SMSEncoding),0,(short)recFileName.getBytes(SMSEncoding).length);

            // writeShort keeps only the low 16 bits of the length, so outData must be under 65536
            // bytes for the count to match the bytes written after it.
            m_sendStream.writeShort(outData.length);
            m_sendStream.write(outData,0,outData.length);
            m_sendStream.flush();

            int returnValue = m_recvStream.readInt();

            if(returnValue != 0)
            {
                m_errStr = new String("SMS[SetSiterecoveryInfo] Err Msg: " + getSMSLastErrMsg(returnValue));
            }

            return(returnValue);

        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[SetSiterecoveryInfo] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[SetSiterecoveryInfo] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[SetSiterecoveryInfo] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Fetches what SetSiterecoveryInfo stored under recFileName; after a zero status the reply is
     * a short byte count and the bytes, decoded with SMSEncoding into outData.value.
     */
    public int GetSiterecoveryInfo(String recFileName, JPDBString outData)
    {
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[GetSiterecoveryInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }


        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
		  writeToFile("SMS[GetSiterecoveryInfo] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
	  }

        try
        {
            m_sendStream.writeShort(SMS_GET_RECOVERY_INFO);

		 m_sendStream.writeShort(recFileName.getBytes(SMSEncoding).length);
          m_sendStream.write(recFileName.getBytes(SMSEncoding),0,(short)recFileName.getBytes(SMSEncoding).length);

            m_sendStream.flush();

            int ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
		    		// Signed short: at most 32767 bytes, and a negative count throws
		    		// NegativeArraySizeException, handled by the Exception catch.
		    		short len = m_recvStream.readShort();
	    		
		    		byte[] recvData = new byte[len];
	
                m_recvStream.readFully(recvData, 0, len);
                outData.value =  new String(recvData,SMSEncoding);
            }
            else
            {
                m_errStr = new String("SMS[GetSiterecoveryInfo] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }

            return(ReturnValue);
        }
        catch(IOException e)
        {
        	 // Printed to standard error as well as logged, so the trace shows even when
        	 // GENERATE_LOG is false.
        	 e.printStackTrace();
            String errMsg = new String("SMS[GetSiterecoveryInfo] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
        	 e.printStackTrace();
            String errMsg = new String("SMS[GetSiterecoveryInfo] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
        	 e.printStackTrace();
            String errMsg = new String("SMS[GetSiterecoveryInfo] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
    }

    /**
     * Appends one timestamped entry to SMSClient.Log, opening and closing the file on each call; a
     * relative name like this resolves against the process's working directory. Failures are
     * printed to standard error and swallowed, so logging never changes an operation's result.
     * Nothing coordinates several instances or threads writing at the same time.
     */
    public void writeToFile( String message )

    {

	if (GENERATE_LOG)

	{

	File fileObj = new File( "SMSClient.Log" );

	RandomAccessFile rafobj = null;

	try {

		// Mode "rw" creates the file if it does not exist.
		rafobj = new RandomAccessFile( fileObj, "rw" );

		} catch (IOException e) { e.printStackTrace();
													 return; }

	  GregorianCalendar rightNow = new GregorianCalendar();

	  // Day, abbreviated month name, year, 24-hour time and an AM/PM marker, formatted in the
	  // default locale and time zone.
	  SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");

	  String dateString = fmt.format(rightNow.getTime());

	  // Each entry ends with CR LF; multi-line stack traces from getStackTrace stay inside a
	  // single entry.
	  message = dateString + " " +  message + "\r\n";
	// A RandomAccessFile starts at position 0, so the seek to the current length is what makes
	// each message append instead of overwriting the start of the file; writeBytes then keeps only
	// the low eight bits of each char.
	try {

		// Go to end of file

		rafobj.seek( rafobj.length() );

		// Write the message to file

		rafobj.writeBytes( message );



		rafobj.close();

		}

		catch (IOException ex) { ex.printStackTrace();
														// The file is closed on this path too, so the handle
														// is released before returning.
														try { rafobj.close(); } catch (IOException e) { e.printStackTrace(); }
																	return;	}

	}

    }

    /**
     * Registers a label name with a path on the server: sends SMS_LABEL_ADD, then the name and the
     * path, each as a short byte count followed by its bytes in SMSEncoding, and returns the
     * status. Unlike most operations, a failure to set the timeout is only traced, not written as
     * a message of its own.
     */
    public int CreateLabel(String labelName, String labelPath)

    {

	InitStrings();

	if(m_Socket == null)

	{

		int  conStatus = ConnectToSMS();

		if(conStatus != 0)

		{

			m_errStr = new String("SMS[CreateLabel - Reconnecting to SMS Failed] Err Msg: " + m_errStr);

			return conStatus;

		}



	}

	try

	{

		m_Socket.setSoTimeout(0);

	}

	catch(SocketException Excep){

		getStackTrace(Excep);

	}

	try

	{

		m_sendStream.writeShort(SMS_LABEL_ADD);

		// The extra flushes only split the request into separate sends; TCP delivers the same byte
		// sequence a single flush would.
		m_sendStream.flush();

		// Name and path must each encode to at most 32767 bytes to fit their short counts.
		m_sendStream.writeShort(labelName.getBytes(SMSEncoding).length);

		m_sendStream.write(labelName.getBytes(SMSEncoding),0,(short)labelName.getBytes(SMSEncoding).length);

	m_sendStream.flush();



		m_sendStream.writeShort(labelPath.getBytes(SMSEncoding).length);

		m_sendStream.write(labelPath.getBytes(SMSEncoding),0,(short)labelPath.getBytes(SMSEncoding).length);

	m_sendStream.flush();

		int ReturnValue = m_recvStream.readInt();

	if(ReturnValue == 0)

	{

		// Success returns 0 and leaves m_errStr empty from InitStrings.
		return ReturnValue;

	}

	else

	{

		m_errStr = new String("SMS[CreateLabel] Err Msg: " + getSMSLastErrMsg(ReturnValue));

		return ReturnValue;

	}

	}

	catch(IOException e)

	{

		String errMsg = new String("SMS[CreateLabel - IOException while marshalling] Err Msg: " + e.getMessage());

		DisconnectToSMS();

		m_errStr = errMsg;

		getStackTrace(e);

		return -1;

	}

	catch(Exception e)

	{

		String errMsg = new String("SMS[CreateLabel - Exception while marshalling] Err Msg: " + e.getMessage());

		DisconnectToSMS();

		m_errStr = errMsg;

		getStackTrace(e);

		return -1;

	}

	catch(Error e)

	{

		String errMsg = new String("SMS[CreateLabel - Error while marshalling] Err Msg: " + e.getMessage());

		DisconnectToSMS();

		m_errStr = errMsg;

		getStackTrace(e);

		return -1;

	}

    }



    /**
     * Same exchange as the other GetSiterecoveryInfo, but returns the raw bytes and reports the
     * status through OutStat.value. It returns null whenever no data was received, after a failed
     * reconnect, a nonzero status or a local failure, with OutStat.value then holding the connect
     * result, the server code or -1.
     */
    public byte[] GetSiterecoveryInfo(String recFileName,JPDBInteger OutStat)
    {
	byte[] recvData=null;


        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[GetSiterecoveryInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
		  // ConnectToSMS returns -1 on failure, so OutStat.value becomes -1 here as well.
		  OutStat.value = conStatus;
                return recvData;
            }

        }


        try
        {
            m_Socket.setSoTimeout(0);
        }
        catch(SocketException Excep){
			  getStackTrace(Excep);
	  }

        try
        {
            m_sendStream.writeShort(SMS_GET_RECOVERY_INFO);

			
		 m_sendStream.writeShort(recFileName.getBytes(SMSEncoding).length);
          m_sendStream.write(recFileName.getBytes(SMSEncoding),0,(short)recFileName.getBytes(SMSEncoding).length);

            m_sendStream.flush();

            int ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
		    		// Signed short: at most 32767 bytes.
		    		short len = m_recvStream.readShort();
	    		
		    		recvData = new byte[len];
	
                m_recvStream.readFully(recvData,0,len);
            }
            else
            {
                m_errStr = new String("SMS[GetSiterecoveryInfo] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }

            // Set on both branches, so callers should check OutStat.value rather than null alone;
            // a zero-length reply gives an empty array with status 0.
            OutStat.value = ReturnValue;
            return (recvData);
        }
        catch(IOException e)
        {
        	 e.printStackTrace();
            String errMsg = new String("SMS[GetSiterecoveryInfo] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

		OutStat.value = -1;
            return recvData;
        }
        catch(Exception e)
        {
        	 e.printStackTrace();
            String errMsg = new String("SMS[GetSiterecoveryInfo] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

		OutStat.value = -1;
            return recvData;
        }
        catch(Error e)
        {
        	 e.printStackTrace();
            String errMsg = new String("SMS[GetSiterecoveryInfo] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

		OutStat.value = -1;
            return recvData;
        }
    }

    /**
     * Sends only SMS_GET_SERVER_INI; after a zero status the reply is a short byte count and that
     * many bytes, decoded with SMSEncoding into iniDetails.value.
     */
    public int GetServerIni(JPDBString iniDetails)
	{
		
        InitStrings();

        if(m_Socket == null)
        {
	        int  conStatus = ConnectToSMS();
            if(conStatus != 0)
            {
                m_errStr = new String("SMS[GetServerIni - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
                return conStatus;
            }

        }	    
	     try
	     {
	     		m_Socket.setSoTimeout(0);
	     }
	     catch(SocketException Excep){
			  writeToFile("SMS[GetServerIni] Err Msg : Socket Timeout not set : "+Excep.getMessage());
                getStackTrace(Excep);
		 }
	     try
	     {
		     m_sendStream.writeShort(SMS_GET_SERVER_INI);
		     m_sendStream.flush();	

		   int ReturnValue = m_recvStream.readInt();

            if(ReturnValue == 0)
            {
			    short IniLen = m_recvStream.readShort();
			    // A zero or negative count reads nothing more and leaves iniDetails.value as it
			    // was, while the call still returns 0.
			    if(IniLen >0)
			    {
	      		byte[] temp = new byte[IniLen];
				m_recvStream.readFully(temp,0,IniLen);
				
				iniDetails.value = new String(temp, SMSEncoding);
			    }
            }
            else
            {
                m_errStr = new String("SMS[GetServerIni] Err Msg: " + getSMSLastErrMsg(ReturnValue));
            }

            return(ReturnValue);
        }
        catch(IOException e)
        {
            String errMsg = new String("SMS[GetServerIni] IOException Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Exception e)
        {
            String errMsg = new String("SMS[GetServerIni] Exception Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }
        catch(Error e)
        {
            String errMsg = new String("SMS[GetServerIni] Error Msg: " + e.getMessage());
    	    DisconnectToSMS();
            m_errStr = errMsg;
            getStackTrace(e);

            return -1;
        }

		

	}




	/**
	 * Reads exactly size bytes in pieces of at most CHK_SIZE (634880) bytes, so a single huge buffer is never
	 * allocated up front from a length the server sent. For example, size 1000000 is read as
	 * 634880 bytes and then 365120 bytes. A size of 0 returns an empty array. A negative size
	 * throws before anything is read. readFully throws EOFException if the stream ends early, so a
	 * short result is never returned.
	 */
	private byte[] readSizedBlock(int size) throws IOException
	{
		if(size < 0)
			throw new IOException("Invalid data length received: " + size);
		// The chunk size is capped at the stream buffer size and shrinks for small blocks. For
		// example, size 100 allocates a 100-byte chunk rather than CHK_SIZE bytes.
		int chunkSize = Math.min(size, CHK_SIZE);
		// Only an initial capacity; the buffer grows as pieces are written into it.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		// One chunk array is reused on every pass, so the working memory per pass stays at
		// chunkSize.
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while(remaining > 0)
		{
			// Only the last pass can be shorter than the chunk.
			int len = Math.min(chunk.length, remaining);
			m_recvStream.readFully(chunk, 0, len);
			buf.write(chunk, 0, len);
			remaining -= len;
		}
		// toByteArray returns a new array of exactly size bytes.
		return buf.toByteArray();
	}

	/**
	 * Returns nothing: it renders the full trace of e into a string and appends it to
	 * SMSClient.Log through writeToFile, so it is silent when GENERATE_LOG is false.
	 */
	public void getStackTrace(Throwable e) 
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter (sw, true);

		// printStackTrace includes the cause chain, all of it captured in the StringWriter.
		e.printStackTrace(pw);
		pw.flush();
		sw.flush();
		writeToFile("NSMS Exception : Stack Trace : "+sw.toString());
	}


}

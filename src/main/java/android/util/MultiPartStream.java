/*
 * Splits a MIME multipart body, given as a byte array, into a flat list of Part objects, recursing
 * into nested multiparts and marking which parts are presentable. handleMultiPart finds the
 * boundary if none is given, then calls parse. For each level, parse builds a MultiPart, skips the
 * first delimiter with skipBoundary, and then handles each part in turn: Part.parseHeader reads
 * its headers, and parse either recurses or collects the body with partRead and decodes it. All
 * methods read one shared PushbackInputStream, and boundary checks unread whatever did not match,
 * so its capacity must hold a whole boundary line. The end-of-part and end-of-multipart flags on
 * each MultiPart are set by the scanning methods and polled by parse to stop.
 */
package android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class MultiPartStream extends InputStream {

    PushbackInputStream in = null;

    /**
     * Marks both a soft line break ("=" CR LF) and a two-digit hex escape in
     * decodeQuotedPrintable.
     */
    private static byte ESCAPE_CHAR = '=';

    static int count =0;

    /**
     * A boundary line starts with two HYPHENs; CR and LF are the line-end bytes that
     * gotoStartOfLine and partRead look for.
     */
    public static final int HYPHEN = '-';
    public static final int CR = 0x0D;
    public static final int LF = 0x0A;

    /**
     * State for one level of multipart nesting: headers copied from the Part that declared it, the
     * kind flags, the boundary as ints, and the eop/eom flags that the scanning methods set.
     */
    private class MultiPart
    {
        private static final String LOGTAG = "MultiPart";
        public boolean IsRelated = false;
        public boolean IsMixed = false;
        public boolean IsAlternative = false;   
        /**
         * While true, the next leaf part or nested list of a mixed multipart is taken as the
         * presentable one; parse clears it after first use.
         */
        public boolean IsFirst = false;

        public String mContentType; 
        public String mBoundary ;
        public String mStart;
        public String mContentTransferEncoding;
        public String mContentDisposition;
        public String mContentLocation;
        public String mcharset;

        /**
         * Header names and values are kept as parallel lists of equal index; the constructor
         * replaces both with the Part's own lists when they are non-empty.
         */
        public ArrayList<String>mExtraHeaderNames =new ArrayList<String>(6);
        public ArrayList<String>mExtraHeaderValues =new ArrayList<String>(6);

        public ArrayList<Part>Parts;

        public ByteArrayInputStream bs;
        public String mUrl;

        byte[] data=null;

        int mSize;
        /**
         * Holds the ints of "--" + boundary + "--". A match of the first boundaryLength entries
         * ends a part; a match of the whole array ends the multipart. For boundary "ab" there are
         * 6 entries and boundaryLength is 4.
         */
        int[]boundaryArray=null;
        int boundaryLength=-1;
        boolean eom=false;
        /**
         * eop means a part delimiter was just read; eom means the closing delimiter or the end of
         * the stream was reached, and parse stops on it.
         */
        public boolean eop=false;

        public MultiPart()
        {
        }

        /**
         * The Constructor to create the MultiPart from the given Part 
         * @param pFirst Part to be given
         */
        public MultiPart(Part pFirst) {
            // pFirst.mContentType and mBoundary must be non-null because length() is called on
            // them; if the content type is empty, mContentType is left unset for the prefix checks
            // below.
            if(pFirst.mContentType.length()!=0)
                mContentType=pFirst.mContentType;
            Log.v(LOGTAG,"Multipart Content-Type is set: "+mContentType);
            if(pFirst.mBoundary.length()!=0)
                mBoundary = pFirst.mBoundary;
            if(pFirst.mStart != null)
                mStart = pFirst.mStart;
            mContentTransferEncoding=pFirst.mContentTransferEncoding;
            mContentDisposition=pFirst.mContentDisposition;
            mContentLocation=pFirst.mContentLocation;
            mcharset=pFirst.mcharset;

            if(!pFirst.mExtraHeaderNames.isEmpty())
                mExtraHeaderNames=pFirst.mExtraHeaderNames;
            if(!pFirst.mExtraHeaderValues.isEmpty())
                mExtraHeaderValues=pFirst.mExtraHeaderValues;
            // The kind comes from the prefix of the content type, so parameters after it do not
            // matter: "multipart/related; start=..." sets IsRelated. If no prefix matches, all
            // three flags stay false and parse adds no leaf parts at this level.
            if(mContentType.trim().startsWith("multipart/mixed"))
                IsMixed=true;
            else if(mContentType.trim().startsWith("multipart/related"))
                IsRelated = true;
            else if(mContentType.startsWith("multipart/alternative"))
                IsAlternative=true;


            Log.v(LOGTAG,"MultiPart:Created new MultiPart of type"+mContentType+" with boundary"+mBoundary);
            // Starting with IsFirst set lets the first part of a mixed multipart become the
            // presentable one.
            IsFirst = true;
            eop = false;
            eom = false;
            return;
        }


        public boolean isEndOfPart()
        {
            return eop;
        }
        public boolean isEndOfMultipart()
        {
            return eom;
        }
        /**
         * These values are compared with contentType.hashCode() in isPresentable. The whole string
         * is hashed, so a match depends on the exact text, including case and any parameters.
         */
        private static final int HASH_MIME_TEXT_HTML = -1082243251;
        private static final int HASH_MIME_TEXT_PLAIN = 817335912;
        private static final int HASH_MIME_TEXT_VND_WAP_WML = 2006143018;
        private static final int HASH_MIME_TEXT_XML = -1004727243;
        private static final int HASH_MIME_APPLICATION_VND_WAP_XHTMLXML = -1266806554;
        private static final int HASH_MIME_APPLICATION_XHTML_XML = 603849904;
        private static final int HASH_MIME_APPLICATION_XML = -1248326952;
        private static final int HASH_MIME_APPLICATION_VND_WAP_WMLSCRIPT = -1974733096;

        /**
         * Returns false for null and for any string whose hash is not one of the constants above.
         */
        public boolean isPresentable(String contentType)
        {
            boolean rc=false;
            if(contentType!=null)
            {
                Log.v(LOGTAG,"MultiPart:isPresentable--Content-Type is"+contentType);
                switch(contentType.hashCode())
                {
                case HASH_MIME_TEXT_HTML:
                case HASH_MIME_TEXT_PLAIN:
                case HASH_MIME_TEXT_VND_WAP_WML:
                case HASH_MIME_TEXT_XML:
                case HASH_MIME_APPLICATION_VND_WAP_XHTMLXML:
                case HASH_MIME_APPLICATION_XHTML_XML:
                case HASH_MIME_APPLICATION_XML:
                case HASH_MIME_APPLICATION_VND_WAP_WMLSCRIPT:
                    rc=true;break;
                default:rc=false;
                break;

                }
            }
            return rc;
        }


        /**
         * Copies bytes from ms.in into chunks of DEF_BUFFER_SIZE until a boundary line follows an
         * LF, or until the stream ends. A chunk is appended to the list as soon as it fills, so
         * only a partial last chunk has to be added on exit. After a boundary, the line end before
         * it is removed by dropBoundaryCrlf; at end of stream, eom is set instead.
         */
        public ArrayList<Part.Chunk> partRead(MultiPartStream ms,Part mPart) throws IOException {

            ArrayList<Part.Chunk> pDataChunks=new ArrayList<Part.Chunk>();
            int rc=ms.in.read();
            int index=0;
            Part.Chunk dChunk = mPart.new Chunk(DEF_BUFFER_SIZE);
            while(rc!=-1)
            {
                // A delimiter can only start a line, so the check runs only after an LF has been
                // stored.
                if(rc==LF)
                {
                    // If the current chunk is already full, the LF goes into a fresh chunk. That
                    // chunk holds one byte, so it is never full and must be added explicitly when
                    // a boundary follows.
                    if(dChunk.isFull)
                    {
                        dChunk=mPart.new Chunk(DEF_BUFFER_SIZE);
                        index=0;
                        dChunk.mArray[index]=(byte)rc;
                        dChunk.mLength++;
                        if(checkPartBoundary(ms)==true){

                            Log.v(LOGTAG,"partRead--checkPartBoundary returned true");
                            pDataChunks.add(dChunk);
                            return dropBoundaryCrlf(pDataChunks);

                        }
                    }
                    else
                    {
                        dChunk.mArray[index]=(byte)rc;
                        dChunk.mLength++;
                        // A chunk that fills is added at once and marked full, so the boundary
                        // path below does not add it a second time.
                        if(dChunk.mLength==DEF_BUFFER_SIZE)
                        {
                            dChunk.isFull=true;
                            pDataChunks.add(dChunk);
                        }
                        if(checkPartBoundary(ms)==true){
                            Log.v(LOGTAG,"partRead--checkPartBoundary returned true");
                            // a full chunk was already added above
                            if(!dChunk.isFull)
                                pDataChunks.add(dChunk);
                            return dropBoundaryCrlf(pDataChunks);
                        }
                    }
                }
                else if(dChunk.isFull)
                {
                    dChunk=mPart.new Chunk(DEF_BUFFER_SIZE);
                    index=0;
                    dChunk.mArray[index]=(byte)rc;
                    dChunk.mLength++;
                }
                else
                {
                    dChunk.mArray[index]=(byte)rc;
                    dChunk.mLength++;
                    if(dChunk.mLength==DEF_BUFFER_SIZE)
                    {
                        dChunk.isFull=true;
                        pDataChunks.add(dChunk);
                    }
                }
                // index counts the write position; after a new chunk writes slot 0 and resets
                // index to 0, this increment moves it to 1, in step with mLength.
                rc=ms.in.read();
                index++;
            }
            Log.v(LOGTAG,"partRead--Reached and got -1");
            if(!dChunk.isFull)
                pDataChunks.add(dChunk);
            // The stream ended without a closing delimiter; setting eom stops the parse loop after
            // this part.
            eom = true;
            return pDataChunks;
        }	

        /**
         * Drops the line end before a boundary, which belongs to the boundary: the LF that ends the
         * last chunk and the CR before it, which may end the chunk before.
         */
        private ArrayList<Part.Chunk> dropBoundaryCrlf(ArrayList<Part.Chunk> chunks) {
            // The first decrement always removes the LF. Example: a full chunk ending in CR
            // followed by a chunk holding only LF; the LF chunk drops to 0 and is removed, then
            // the CR is trimmed, leaving 1023 bytes. A lone chunk that reaches 0 is kept with
            // length 0.
            Part.Chunk last = chunks.get(chunks.size() - 1);
            if(--last.mLength == 0 && chunks.size() > 1)
            {
                chunks.remove(chunks.size() - 1);
                last = chunks.get(chunks.size() - 1);
            }
            if(last.mLength > 0 && last.mArray[last.mLength - 1] == CR)
                last.mLength--;
            return chunks;
        }

        /**
         * To check whether a boundary of the Multipart is reached
         * @param ms the stream to read from
         * @return true if the end of part or the end of the multipart is reached or false otherwise
         */
        private boolean checkPartBoundary(MultiPartStream ms) {

            int tmpVal,i;
            int buf[] = new int[boundaryArray.length];
            int indice = 0;

            boolean doLoop = true;

            tmpVal = -1;

            i = 0;

            while(doLoop){

                try {
                    tmpVal = ms.in.read();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // If the stream ends mid-comparison, this is treated as the end of the multipart;
                // the bytes matched so far are not unread.
                if(tmpVal==-1)
                {
                    Log.v(LOGTAG,"End Of Multipart Reached and set");
                    eop = false;
                    eom = true;
                    doLoop = false;
                    break;
                }

                if(boundaryArray[i++]==tmpVal)
                {
                    buf[indice++]=tmpVal;
                    // Matching "--" + boundary is enough for a part delimiter, but the loop keeps
                    // reading to see whether the closing "--" follows.
                    if(boundaryLength == (i) ) 
                    {
                        eop = true;
                        eom = false;
                    }
                    else if(boundaryArray.length==(i))
                    {
                        Log.v(LOGTAG,"End Of Multipart Reached and set");
                        eop = false;
                        eom = true;
                        doLoop = false;
                    }
                }
                else
                {
                    doLoop = false;
                    try 
                    {
                        // Once eop is set, this pushed-back byte is what follows the delimiter,
                        // for example the CR, and gotoStartOfLine consumes it below.
                        ms.in.unread(tmpVal);

                    } 
                    catch (IOException e) 

                    {
                        eop = false;
                        eom = true;
                    }
                }
            }
            // Unread in reverse so that buf[0] is read first again. Example: with boundary "ab"
            // and data "--ax", the reads give back "--ax".
            if( !eop && !eom && (indice>0) )
            { 
                for(i=indice-1;i>=0;i--)
                {
                    Log.v(LOGTAG,"Character being unread is"+buf[i]);
                    try {
                        ms.in.unread(buf[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }

            if(eop || eom)
            {
                // Skipping the delimiter's line end leaves the stream at the next part's first
                // header byte; if the stream ends there, there is nothing more to parse.
                if(MultiPartStream.this.gotoStartOfLine()==false)
                {
                    eom = true;
                    Log.v(LOGTAG,"CheckPartBoundary:End of Multipart reached in gotStartOfline");
                }
                return true;
            }

            return false;
        }




        /**
         * ISO-8859-1 gives one byte per char, so the array has one entry per char of "--" + bParam
         * + "--". boundaryLength, the length of "--" + bParam, is where a part delimiter ends. The
         * array is only reallocated when it is missing or too short.
         */
        public void setBoundary(String bParam) {

            if(bParam==null)
                throw new IllegalArgumentException("Given boundary is null");

            boundaryLength=bParam.length()+2; 
            String tmp1 = "--"+bParam  +"--";
            try {
                byte[] tmpArr = tmp1.getBytes("ISO-8859-1");

                if(boundaryArray==null || boundaryArray.length < tmpArr.length)
                    boundaryArray = new int[tmpArr.length];

                for(int i=0; i<boundaryArray.length; i++){
                    Log.v(LOGTAG,"Setting Boundary:The Char from BoundaryArray is"+tmpArr[i]);
                    boundaryArray[i] = tmpArr[i];
                }    

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }    
        }

    }

    /**
     * This is the chunk size used by partRead and parse, and the default pushback capacity, which
     * caps how many bytes the boundary checks can unread at once.
     */
    public static final int DEF_BUFFER_SIZE = 1024;

    private static final String LOGTAG = "MultiPartStream";

    public MultiPartStream()
    {
        this(null,-1);
    }

    public MultiPartStream(ByteArrayInputStream inS)
    {
        this(inS,-1);
    }    

    public MultiPartStream(ByteArrayInputStream inS,int bSize)
    {
        // A size of zero or less falls back to DEF_BUFFER_SIZE; PushbackInputStream rejects sizes
        // below 1.
        if(bSize<=0)
            bSize=DEF_BUFFER_SIZE;

        try 
        {
            this.in= new PushbackInputStream(inS,bSize);
        }
        catch(Exception e) {
            Log.v(LOGTAG,"MultiPartStream:Problem creating new Stream");
            e.printStackTrace();
        }

        Log.v(LOGTAG,"MultiPartStream:Created new Stream");
    }

    /**
     * If no boundary is passed, the first line starting with "--" supplies one, and the stream is
     * left at the start of that line. Returns null when ContentType is null or no boundary can be
     * found.
     */
    public ArrayList<Part> handleMultiPart(String boundary,String ContentType)
    {
        if(boundary==null)
        {
            boundary=parseStreamForBoundary();
        }
        ArrayList<Part> Parts=null;
        if(ContentType != null && boundary != null)
        {    
            Part pFirst=new Part(boundary,ContentType);
            Log.v(LOGTAG,"MultiPart:Part created with boundary"+pFirst.mBoundary);
            Parts=parse(pFirst);
        }
        return Parts;
    }


    /**
     * Consumes the stream up to and including the first delimiter line, skipping any preamble, and
     * sets mp.eop for a part delimiter or mp.eom for the closing one or the end of the stream.
     * Matching starts at each line start. A line that does not match is skipped with
     * gotoStartOfLine, and i restarts at 0.
     */
    public void skipBoundary(MultiPart mp)
    {
        int tmpVal = -1;
        int i  = 0;

        // These locals hide the MultiPart fields of the same names; they reach mp only after the
        // loop.
        boolean eom =false;  /* For setting End Of Multipart */
        boolean eop = false;  /* For Setting End Of Part */
        boolean doLoop = true; /*To break from loop*/

        if(mp.boundaryArray==null || mp.boundaryArray.length==0)
            throw new IllegalStateException("Have no boundary");

        if(in==null)
            throw new IllegalStateException("Have no stream");


        while(doLoop)
        {

            try {
                tmpVal = in.read();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if(tmpVal==-1)
            {
                // At end of stream, mp.eom is set directly, and tmpVal == -1 keeps the block after
                // the loop from running.
                mp.eom =true;  
                eop=false;
                doLoop = false;
                Log.v(LOGTAG, "skipBoundary:End of MUltipart reached after EndOfStream");
                continue;
            }


            if(mp.boundaryArray[i++]==tmpVal)
            {
                // Keep reading after a full part delimiter, because "--" may follow and turn it
                // into the closing delimiter.
                if(mp.boundaryLength ==(i))
                {    
                    eop = true;
                    eom =false;
                    continue;
                }
                else if(mp.boundaryArray.length ==(i))
                {
                    eom =true;  
                    eop=false;
                    doLoop = false;
                    Log.v(LOGTAG, "skipBoundary:End of MUltipart reached");
                    continue;
                }
                continue;
            }
            else 
            {
                // After a part delimiter, the byte that follows is pushed back so that
                // gotoStartOfLine below sees the line end.
                if(eop)
                {
                    doLoop = false;
                    try {
                        in.unread(tmpVal);
                        continue;
                    } catch (IOException e) {
                        eop = false;
                        eom = true;
                        Log.v(LOGTAG, "skipBoundary:End of MUltipart reached after IO error");
                        continue; /* Act as read error or EOS is reached*/
                    }
                }
                else
                {
                    // Before a full match, the mismatching byte is dropped and the rest of the
                    // line is skipped. If the stream ends during this, the method returns at once
                    // without reading further.
                    boolean rc = gotoStartOfLine();
                    if(rc==false)
                    {
                        doLoop = false;
                        mp.eom = true;
                        Log.v(LOGTAG, "skipBoundary:End of MUltipart reached after gotStartOfline error");
                        return; // To avoid reading Ahead
                    }

                }
                i=0;
                continue;
            }
        }

        // Skips what is left of the delimiter line and any blank lines, so the next read starts at
        // the part headers.
        if(tmpVal != -1 )
        {
            boolean rc = gotoStartOfLine();
            if(rc == false)
            {
                mp.eom = true;
                return;
            }

            // Copies the result into mp for parse, which clears eop after the first delimiter and
            // ends its loop on eom.
            if (true == eop)  
                mp.eop = true;
            if (true == eom) 
            {mp.eom = true;
            Log.v(LOGTAG, "skipBoundary:End of MUltipart reached");
            }
        }

    }


    /**
     * To parse the Multipart Stream to get the Parts of the MultiPart
     * @param pFirst  part for which multipart is called and parts are to be parsed
     * @return Array List containing the Parts of a MultiPart
     */
    public ArrayList<Part>parse(Part pFirst)
    {
        Log.v(LOGTAG,"MultiPart:In the parse function");
        MultiPart mp=new MultiPart(pFirst);
        String boundary = mp.mBoundary;
        mp.setBoundary(boundary);
        Log.v(LOGTAG,"Created Multipart with Boundary Array = "+ mp.boundaryArray + "and boundary length= "+ mp.boundaryLength);
        //Read Ahead the First Boundary
        skipBoundary(mp);
        // eop only reports the scan result and is cleared so that the next delimiter sets it
        // fresh.
        if(mp.eop)
            mp.eop=false;

        ArrayList<Part> iParts = new ArrayList<Part>();
        boolean doLoop = true;

        while(doLoop)
        {
            Part mPart=new Part();   			
            mPart.parseHeader(this);

            Log.v(LOGTAG,"Content-Type of Part is:"+mPart.mContentType);

            // The recursive call stops at the nested closing delimiter; skipBoundary then consumes
            // this level's next delimiter, setting mp.eom if it is the closing one.
            if(mPart.isMultiPart())
            {
                ArrayList<Part>nestedParts = parse(mPart);
                skipBoundary(mp);
                mp.eop=false;

                // A related multipart with no start parameter has no part to put first, so it is
                // handled as mixed. The same happens in the leaf branch below.
                if(mp.IsRelated && mp.mStart == null)
                {
                    mp.IsRelated =false;
                    mp.IsMixed = true;
                }

                if(mp.IsMixed)
                {
                    // The first nested list keeps the isPresentable values set inside it; every
                    // later list is marked not presentable.
                    if(mp.IsFirst)
                    {
                        iParts.addAll(nestedParts);
                        mp.IsFirst = false;
                    }
                    else
                    {
                        for(int i=0; i<nestedParts.size(); i++)
                        {
                            Part iPart = nestedParts.get(i);
                            iPart.isPresentable = false;
                            iParts.add(iPart);
                        }
                    }
                }

                else if(mp.IsRelated)
                {
                    Part        presentationPart;

                    Log.v(LOGTAG,"Nested Related MUltipart of parts"+nestedParts.size());

                        // nestedParts must not be empty here. Only its first part is compared with
                        // mStart; if it matches, it goes to the front of the list with its flag
                        // unchanged and the rest follow as not presentable.
                        presentationPart = nestedParts.get(0);


                        if(mp.mStart.equals(presentationPart.mContentId)){

                            Log.v(LOGTAG,"Nested Related MUltipart contains the Presentation Part");

                            iParts.add(0, presentationPart);

                            for(int i=1; i<nestedParts.size(); i++){

                                Part iPart = nestedParts.get(i);
                                iPart.isPresentable = false;
                                iParts.add(iPart);
                            }
                        }
                        else
                        {
                            for(int i=0; i<nestedParts.size(); i++)
                            {
                                Part iPart = nestedParts.get(i);
                                iPart.isPresentable = false;
                                iParts.add(iPart);
                            }
                        }
                }

                else if(mp.IsAlternative)
                {

                    Part presentationPart =  nestedParts.get(0);

                    // If the first nested part is presentable, the nested list replaces everything
                    // collected so far. If not, setting eom ends this level, and the remaining
                    // alternatives are not read.
                    if(mp.isPresentable(presentationPart.mContentType))
                    {
                        iParts.clear();

                        for(int i=0; i<nestedParts.size(); i++){
                            Part iPart = nestedParts.get(i);
                            iParts.add(iPart);

                        }
                    }
                    else{

                        mp.eom = true;
                    }                            
                }
            }
            else
            {
                if(mp.IsRelated && mp.mStart == null)
                {
                    mp.IsRelated =false;
                    mp.IsMixed = true;
                }

                ArrayList<Part.Chunk> pBody = null;
                try {
                    pBody = mp.partRead(this,mPart);
                    mp.eop=false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(mp.eom)
                    Log.v(LOGTAG,"parse::End Of Multipart Reached and set");

                int size=pBody.size();

                // The array is sized to whole chunks, while mLength records the real content. For
                // example, 3 chunks holding 2050 bytes give a 3072-byte array whose last 1022
                // bytes are zero.
                int dataSize=size*DEF_BUFFER_SIZE;
                mPart.data=new byte[dataSize];
                int partDataIndex=0;
                
                // The zero tail matters because decodeQuotedPrintable stops at the first 0 byte;
                // the base64 decoder gets the whole array, not just mLength bytes.
                Arrays.fill(mPart.data, (byte)0);
                for(int i=0;i<size;i++)
                {
                    Part.Chunk c=pBody.get(i);
                    System.arraycopy(c.mArray, 0, mPart.data, partDataIndex, c.mLength);
                    partDataIndex+=c.mLength;
                }
                
                mPart.mLength=partDataIndex;
                Log.v(LOGTAG,"MultiPart:Obtained  Part of size"+mPart.mLength);

                byte[]decodedData;
                // The encoding names are compared exactly, with case; any other value leaves the
                // raw bytes in place.
                if(mPart.mContentTransferEncoding!=null&&mPart.mContentTransferEncoding.equals("base64"))
                {
                    decodedData=org.apache.commons.codec.binary.Base64.decodeBase64(mPart.data);
                    mPart.data=decodedData;
                    mPart.mLength=decodedData.length;
                }
                else if(mPart.mContentTransferEncoding!=null&&mPart.mContentTransferEncoding.equals("quoted-printable"))
                {
                    try
                    {
                        decodedData=decodeQuotedPrintable(mPart.data);
                    }
                    catch(Exception e)
                    {
                        decodedData=null;
                        Log.v(LOGTAG,"MultiPart:Exception occurred in decoding--Length is"+decodedData.length);
                        e.printStackTrace();
                    }
                    // decodeQuotedPrintable returns null for a malformed escape, and then the raw
                    // bytes and their length are kept.
                    if(decodedData!=null)
                    {
                        mPart.data=decodedData;
                        Log.v(LOGTAG,"MultiPart:Succesful in decoding"+decodedData.length);
                        mPart.mLength=decodedData.length; 
                    }
                }    
                if(mp.IsMixed)
                {                		   

                    // In a mixed multipart, only the first leaf, or the first nested list, counts
                    // as presentable. Later parts are kept but flagged false.
                    if(mp.IsFirst)
                    {
                        mPart.isPresentable=true;
                        mp.IsFirst=false;
                        iParts.add(mPart);
                        Log.v(LOGTAG,"MultiPart:Added First Part of Mixed of size"+mPart.mLength);
                    }
                    else
                    {
                        mPart.isPresentable=false;
                        iParts.add(mPart);
                    }
                }
                else if(mp.IsRelated)
                {

                    Log.v(LOGTAG,"Related MUltipart with START field"+mPart.mContentId);

                    // mStart is non-null here, since a related multipart without it was switched
                    // to mixed above. The part whose content id equals mStart goes to index 0 as
                    // presentable.
                    if(mp.mStart.equals(mPart.mContentId))
                    {

                        mPart.isPresentable=true;
                        mp.IsFirst=false;
                        iParts.add(0,mPart);
                        Log.v(LOGTAG,"MultiPart:Added First Part of RELATIVE of size"+mPart.mLength);

                    }

                    else  {

                        mPart.isPresentable = false;
                        iParts.add(mPart);
                    }               	 


                }
                else if(mp.IsAlternative)
                {
                    // Each presentable alternative replaces the list. With text parts A then B,
                    // only B remains. The first non-presentable alternative ends the level, and
                    // the remaining alternatives are not read.
                    if(mp.isPresentable(mPart.mContentType))
                    {
                        mPart.isPresentable=true;
                        iParts.clear();
                        iParts.add(mPart);
                    }
                    else{

                        mp.eom = true;
                    }                            
                }

            }

            // eom is the only exit; it comes from a closing delimiter, the end of the stream, or
            // an unpresentable alternative.
            if (mp.isEndOfMultipart()){
                Log.v(LOGTAG,"parse::End of multipart");
                doLoop = false;

            }



        }
        return   iParts;    		
    }

    /**
     * Returns 0 on every call without consuming input or reporting end of stream. All parsing goes
     * through in, not through this method.
     */
    @Override
    public int read() throws IOException {
        return 0;
    }  

    /**
     * Skips the rest of the current line and any following CR or LF bytes, leaving the stream at
     * the next byte that is neither; returns false if the stream ends first. Example: "x\r\n\r\nY"
     * stops before Y. A lone LF followed by a byte that is not LF stops right after that LF.
     */
    public boolean gotoStartOfLine()
    {
        int tmpVal = -1,rc;
        boolean doLoop = true;
        boolean found  = false;

        rc = -1;
        while(doLoop)
        {
            try {
                rc = in.read();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if(rc<0)
            {
                Log.v(LOGTAG,"ReTURNING FALSE FROM Last");
                return false;
            }

            if((rc!=CR) && (rc!=LF))
            {
                if (found)
                {
                    doLoop = false;
                    try {
                        in.unread(rc);
                        continue;
                    } catch (IOException e) {
                        continue;
                    }
                }
            }
            else
            {
                try {
                    tmpVal=in.read();
                    if(tmpVal<0) 
                    {
                        Log.v(LOGTAG,"ReTURNING FALSE FROM 2ND CHAR");
                        return false;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // A CR followed by a byte other than CR or LF ends the skip; that byte is pushed
                // back so it is read next.
                if(rc==CR)
                {
                    if((tmpVal==LF) || (tmpVal==CR))
                    {
                        found = true;
                        continue;
                    }
                    doLoop = false;

                    try {
                        in.unread(tmpVal);
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else if(rc==LF)
                {
                    if(tmpVal==LF)
                    {
                        found = true;
                        continue;
                    }
                    doLoop = false;

                    try {
                        in.unread(tmpVal);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

        return true;
    }



    /**
     * Reads line by line until a line starts with "--", takes the rest of that line up to CR or LF
     * as the boundary, and then unreads the line end, the boundary and both hyphens. This leaves
     * the stream at the start of that line for skipBoundary. Other lines are skipped with
     * gotoStartOfLine. Returns null at end of stream. Example: "--xyz\r\n" gives "xyz" and needs 6
     * bytes of pushback.
     */
    public String parseStreamForBoundary()
    {
        int nextVal = -1;
        int tmpVal = -1;
        char[] bound=new char[128];

        //read first hyphen
        boolean doLoop = true;
        String boundary;
        boolean found = false;

        while(doLoop)
        {
            try {
                tmpVal = in.read();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if(tmpVal == -1)
                return null;

            Log.v(LOGTAG,"ParsingStreamForBoundary: Char ="+(char)tmpVal);

            // A hyphen not followed by a second one means the line is not a delimiter, so the rest
            // of the line is skipped.
            if((tmpVal==HYPHEN) && !found)
            {
                //read second hyphen

                try {
                    nextVal = in.read();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(nextVal == HYPHEN)
                {
                    found = true;
                    continue;
                }
                if(gotoStartOfLine() == false)
                {
                    return null;
                }

                continue;
            }    	            

            else if(found)
            {
                int i = 0;
                while((tmpVal!=-1)&&(tmpVal!=CR)&&(tmpVal!=LF))
                {

                    // bound doubles whenever a boundary is longer than the array: 128, then 256,
                    // and so on.
                    if(i>=bound.length)
                        bound=Arrays.copyOf(bound, bound.length*2);
                    bound[i]=(char)tmpVal;
                    try {
                        tmpVal=in.read();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    i++;
                }

                if(tmpVal==-1)
                    return null;

                boundary = new String(bound,0,i);

                //unread the letter,as it may be CR or LF
                try {
                    in.unread(tmpVal);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //unread the Boundary 
                for(int j=i-1;j>=0;j--)
                {
                    Log.v(LOGTAG,"Character being unread is"+bound[j]);
                    try {
                        in.unread(bound[j]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //unread the Final hyphens 
                try {
                    in.unread(HYPHEN);
                    in.unread(HYPHEN);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return boundary;
            }     

            else
            {
                if(gotoStartOfLine() == false)
                {
                    return null;
                }

                continue;
            }



        }

        return null; 
    }


    /**
     * Decodes quoted-printable bytes. i scans the input, and j marks the first byte that is read
     * but not yet written. Pending literal bytes are written just before the next escape or
     * non-space byte, so spaces are written only when followed by other text. Returns null for a
     * non-hex escape or an "=" too close to the end, and stops at the first 0 byte, which ends the
     * zero-padded data from parse.
     */
    public static final byte[] decodeQuotedPrintable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int i=0,j=0;

        int b;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while (i < bytes.length) {
            b=bytes[i];
            if (bytes[i] == ESCAPE_CHAR) 
            {
                try 
                {
                    int u,l;
                    // "=" followed by CR LF is a soft line break: pending bytes are written, and
                    // the three bytes are dropped.
                    if((CR == bytes[i+1]) && (LF == bytes[i+2]))
                    {
                        if(j<=(i-1))
                        {
                            for(;j<=(i-1);j++)
                                buffer.write(bytes[j]);
                        }

                        i=i+3;
                        j=i;
                        continue;
                    }
                    // "=" followed by a 0 byte is the end of the data; pending bytes are written
                    // and the result is returned.
                    if(bytes[i+1]==0)
                    {

                        if(j<=(i-1))
                        {
                            for(;j<=(i-1);j++)
                                buffer.write(bytes[j]);
                        }
                        return buffer.toByteArray();
                    }
                    if(j<=(i-1))
                    {
                        for(;j<=(i-1);j++)
                            buffer.write(bytes[j]);
                    }
                    i=i+1;
                    // Two hex digits give one byte. For example, "=3D" gives u = 3 and l = 13, so
                    // (3 << 4) + 13 = 61 is written.
                    u = Character.digit((char) bytes[i], 16);
                    i=i+1;
                    l = Character.digit((char) bytes[i], 16);
                    if (u == -1 || l == -1) {
                        return null;
                    }
                    buffer.write((u << 4) + l);
                    j=i+1;
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null;
                }
            }
            else 
            {
                if (bytes[i] != ' ') 
                {
                    // A CR moves j to itself, so pending spaces before a line end are dropped. The
                    // CR becomes pending and is written along with the next byte. Example: "a
                    // \r\nb" gives "a\r\nb".
                    if(bytes[i] == CR)
                        j=i;
                    else
                    {
                        // A 0 byte inside the data ends decoding, the same as after "=".
                        if(bytes[i]==0)
                        {
                            if(j<=(i-1))
                            {
                                for(;j<=(i-1);j++)
                                    buffer.write(bytes[j]);
                            }
                            return buffer.toByteArray();
                        }
                        if(j<=(i-1))
                        {
                            for(;j<=(i-1);j++)
                                buffer.write(bytes[j]);
                        }
                        buffer.write(b);
                        j=i+1;
                    }
                }
            }
            i=i+1;

        }
        // Bytes still pending here, such as trailing spaces, are not written.
        return buffer.toByteArray();
    }

}

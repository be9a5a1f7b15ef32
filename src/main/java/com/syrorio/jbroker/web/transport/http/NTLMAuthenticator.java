/*
 * Builds and sends the NTLM handshake for an HTTP request, with authenticate driving it.
 * authenticate sets the Authorization header from type1 and sends the request; on a refusal that
 * carries a challenge, it passes the decoded bytes to type3 and sends the request again on a
 * connection from Util.getConnection. type1 and type3 lay out the binary messages with
 * writeSecBuf, writeInt and writeShort, all little-endian. The response bytes come from
 * ntlmv2Response and lmv2Response, ntlm2SessionResponse, or desl over ntHash and lmHash, which
 * rest on the local des, md4 and hmacMD5 helpers. The only shared state is the lazily made
 * singleton and the SecureRandom used for client challenges.
 */
package com.syrorio.jbroker.web.transport.http;

import com.syrorio.jbroker.util.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers an NTLM challenge: the request goes out with a type 1 (negotiate) message; a 401/403
 * carrying a type 2 (challenge) message is answered on a new connection with a type 3
 * (authenticate) message. The response is NTLMv2 when the server sends target information,
 * NTLM2 session when it asks for extended session security, and NTLMv1 otherwise.
 */
public class NTLMAuthenticator implements HttpClientAuthenticator
{
    /**
     * Created on first use by getInstance; every field of the class is static, so one instance
     * serves every connection.
     */
    private static NTLMAuthenticator _singleton = null;

    static private String _NTLM = "NTLM";
    static private String _WWW_Authenticate = "WWW-Authenticate";
    static private String _Authorization = "Authorization";
    /**
     * Every NTLM message starts with these 8 bytes; type1 and type3 write them, and type3 rejects
     * a challenge that does not start with them.
     */
    static private final byte[] _SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
    /**
     * The fixed 8-byte block that lmHash encrypts once under each 7-byte half of the padded
     * password key.
     */
    static private final byte[] _LM_MAGIC = { 'K', 'G', 'S', '!', '@', '#', '$', '%' };

    // negotiate flags
    static private final int _UNICODE = 0x00000001;
    static private final int _OEM = 0x00000002;
    static private final int _REQUEST_TARGET = 0x00000004;
    static private final int _SIGN = 0x00000010;
    static private final int _SEAL = 0x00000020;
    static private final int _NTLM_FLAG = 0x00000200;
    static private final int _DOMAIN_SUPPLIED = 0x00001000;
    static private final int _WORKSTATION_SUPPLIED = 0x00002000;
    static private final int _ALWAYS_SIGN = 0x00008000;
    static private final int _EXTENDED_SESSIONSECURITY = 0x00080000;
    static private final int _TARGET_INFO = 0x00800000;
    static private final int _VERSION = 0x02000000;
    static private final int _128 = 0x20000000;
    /**
     * _KEY_EXCH, _SIGN, _SEAL and _VERSION are only ever cleared: type3 strips them from the
     * server's flags because its message carries no session key, signature, seal or version field.
     */
    static private final int _KEY_EXCH = 0x40000000;
    static private final int _56 = 0x80000000;

    /**
     * Source of the 8-byte client challenge that each type3 call draws fresh.
     */
    static private final SecureRandom _random = new SecureRandom();

    /**
     * Lazy creation under the class lock, so concurrent first calls still get a single instance.
     */
    public static synchronized NTLMAuthenticator getInstance()
    {
        if (_singleton == null) {
            _singleton = new NTLMAuthenticator();
        }
        return _singleton;
    }

    private NTLMAuthenticator()
    {
    }

    /**
     * ctx supplies the credentials and the optional NTLM host and domain; any of them may be
     * absent, in which case type1 leaves the field out and type3 sends an empty string. The result
     * is the connection whose response the caller reads: the first one when no NTLM challenge
     * arrives, otherwise the second.
     */
    public HttpURLConnection authenticate(HttpData req, Map ctx) throws IOException
    {
        String username = (String) ctx.get("javax.xml.rpc.security.auth.username");
        String password = (String) ctx.get("javax.xml.rpc.security.auth.password");
        String host = (String) ctx.get("jbroker.web.ntlm.host");
        String domain = (String) ctx.get("jbroker.web.ntlm.domain");

        // The negotiate message goes on the very first send, so a server that accepts NTLM answers
        // with its challenge straight away.
        req.getHeaders().setProperty(_Authorization, _NTLM + " " + Base64Encoder.encode(type1(host, domain)));
        HttpURLConnection rc = req.getConnection();
        req.writeTo(rc);

        int status = rc.getResponseCode();
        // Any status other than 401 or 403 means authentication was not asked for, or was already
        // accepted, so the reply is returned as is.
        if (status != HttpURLConnection.HTTP_UNAUTHORIZED && status != HttpURLConnection.HTTP_FORBIDDEN) {
            return rc;
        }
        byte[] type2 = getChallenge(rc);
        // A refusal without a type 2 message is passed back to the caller unchanged.
        if (type2 == null) {
            return rc;
        }
        // The challenge belongs to this connection: read the reply to its end so the same
        // keep-alive connection carries the type 3 message.
        drain(rc);

        // type3 throws IOException for a challenge without the signature; it propagates to the
        // caller.
        byte[] type3 = type3(type2, username, password, host, domain);
        // Overwrites the type 1 header, so the resend carries only the authenticate message.
        req.getHeaders().setProperty(_Authorization, _NTLM + " " + Base64Encoder.encode(type3));
        // A fresh HttpURLConnection is needed because the first one has already had its response
        // read; req.writeTo sends the headers and body again.
        rc = Util.getConnection(req.getURL(), req.getMethod());
        req.writeTo(rc);
        return rc;
    }

    // the type 2 message of a "WWW-Authenticate: NTLM <base64>" header (names match in any case)
    private static byte[] getChallenge(HttpURLConnection rc)
    {
        // Header indexes are walked upward until getHeaderField returns null.
        for (int i = 1; rc.getHeaderField(i) != null; i++) {
            String v = rc.getHeaderField(i).trim();
            if (!_WWW_Authenticate.equalsIgnoreCase(rc.getHeaderFieldKey(i))) {
                continue;
            }
            // A bare "NTLM" header (length 4), or one for any other scheme, is skipped; only "NTLM
            // " followed by a payload is decoded.
            if (v.length() > 5 && v.regionMatches(true, 0, _NTLM + " ", 0, 5)) {
                byte[] msg = Base64.getDecoder().decode(v.substring(5).trim());
                // Messages shorter than the 32 bytes that type3 reads from (flags at 20, challenge
                // at 24 to 31), or whose message type at offset 8 is not 2, are ignored and the
                // search goes on.
                if (msg.length >= 32 && readInt(msg, 8) == 2) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Reads the error body to its end and closes it; I/O failures are ignored because the body is
     * never used.
     */
    private static void drain(HttpURLConnection rc)
    {
        try {
            // A 401 or 403 body comes from getErrorStream, because getInputStream throws for these
            // statuses.
            InputStream in = rc.getErrorStream();
            if (in != null) {
                byte[] buf = new byte[512];
                while (in.read(buf) != -1);
                in.close();
            }
        }
        catch (IOException ignore) {
        }
    }

    /**
     * The negotiate message is a 32-byte header followed by the domain and the workstation in OEM
     * bytes. With both null, the message is exactly 32 bytes, both security buffers hold length 0
     * at offset 32, and neither "supplied" flag is set.
     */
    static byte[] type1(String host, String domain)
    {
        byte[] dom = oem(domain);
        byte[] ws = oem(host);
        // The client offers Unicode and OEM, NTLM, extended session security and both key
        // strengths; the server's type 2 flags decide which of these type3 then uses.
        int flags = _UNICODE | _OEM | _REQUEST_TARGET | _NTLM_FLAG | _ALWAYS_SIGN
            | _EXTENDED_SESSIONSECURITY | _128 | _56;
        if (dom.length > 0) flags |= _DOMAIN_SUPPLIED;
        if (ws.length > 0) flags |= _WORKSTATION_SUPPLIED;

        // Domain data starts at 32 and workstation data follows it; e.g. domain "AB" and host
        // "PC1" give a 37-byte message with offsets 32 and 34.
        byte[] msg = new byte[32 + dom.length + ws.length];
        System.arraycopy(_SIGNATURE, 0, msg, 0, 8);
        writeInt(msg, 8, 1);
        writeInt(msg, 12, flags);
        writeSecBuf(msg, 16, dom, 32);
        writeSecBuf(msg, 24, ws, 32 + dom.length);
        return msg;
    }

    /**
     * Only three parts of type2 are read: its flags (offset 20), the server challenge (24 to 31)
     * and, when flagged, the target info buffer (length at 40, offset at 44).
     */
    static byte[] type3(byte[] type2, String user, String password, String host, String domain)
        throws IOException
    {
        if (!startsWith(type2, _SIGNATURE)) {
            throw new IOException("invalid NTLM challenge");
        }
        int flags = readInt(type2, 20);
        byte[] challenge = new byte[8];
        System.arraycopy(type2, 24, challenge, 0, 8);
        byte[] targetInfo = null;
        // Target info is used only when it is flagged and the message can hold its security
        // buffer. A length of 0, or a buffer running past the end, leaves targetInfo null, so the
        // code falls back to NTLM2 session or NTLMv1.
        if ((flags & _TARGET_INFO) != 0 && type2.length >= 48) {
            int len = readShort(type2, 40);
            int off = readInt(type2, 44);
            if (len > 0 && off + len <= type2.length) {
                targetInfo = new byte[len];
                System.arraycopy(type2, off, targetInfo, 0, len);
            }
        }
        // Nulls become empty strings, so the hashes and encodings below never see null.
        if (user == null) user = "";
        if (password == null) password = "";
        if (domain == null) domain = "";
        if (host == null) host = "";

        byte[] clientChallenge = new byte[8];
        // The client challenge goes into the NTLMv2 blob, the LMv2 response or the NTLM2 session
        // hash, depending on the branch taken.
        _random.nextBytes(clientChallenge);
        byte[] lm;
        byte[] nt;
        try {
            if (targetInfo != null) {
                byte[] time = getTimestamp(targetInfo);
                boolean serverTime = time != null;
                // Without a server timestamp, the local clock is turned into the same 8-byte
                // little-endian form by fileTime.
                if (!serverTime) time = fileTime(System.currentTimeMillis());
                nt = ntlmv2Response(user, password, domain, challenge, clientChallenge, time, targetInfo);
                // With the server's own timestamp the LMv2 response is left empty (zeros).
                lm = serverTime ? new byte[24]
                    : lmv2Response(user, password, domain, challenge, clientChallenge);
            }
            else if ((flags & _EXTENDED_SESSIONSECURITY) != 0) {
                // NTLM2 session: the NT response is DESL over the first 8 bytes of MD5(server
                // challenge + client challenge), and the LM field carries the client challenge
                // zero-padded to 24 bytes.
                nt = ntlm2SessionResponse(password, challenge, clientChallenge);
                lm = new byte[24];
                System.arraycopy(clientChallenge, 0, lm, 0, 8);
            }
            else {
                // NTLMv1: both responses are DESL of the server challenge, one under the NT hash
                // and one under the LM hash, 24 bytes each.
                nt = desl(ntHash(password), challenge);
                lm = desl(lmHash(password), challenge);
            }
        }
        catch (GeneralSecurityException e) {
            // Crypto failures, such as a missing DES or HmacMD5 provider, are rethrown as
            // IOException with the message kept, the only checked exception that authenticate
            // declares.
            throw new IOException("NTLM: " + e.getMessage());
        }

        // The server's Unicode flag picks the name encoding: UTF-16LE when set, ISO-8859-1
        // otherwise.
        boolean unicode = (flags & _UNICODE) != 0;
        byte[] dom = unicode ? unicode(domain) : oem(domain);
        byte[] usr = unicode ? unicode(user) : oem(user);
        byte[] ws = unicode ? unicode(host) : oem(host);
        // The server's flags are echoed back without key exchange, signing, sealing and version,
        // and without OEM when Unicode is used. E.g. server flags containing _UNICODE, _OEM and
        // _SIGN keep only _UNICODE of those three.
        int flags3 = flags & ~(_KEY_EXCH | _SIGN | _SEAL | _VERSION) & (unicode ? ~_OEM : ~0);

        // The payload starts after the 64-byte header, in the order domain, user, workstation, LM,
        // NT. Each buffer's header slot keeps its fixed position: LM at 12, NT at 20, domain at
        // 28, user at 36, workstation at 44, session key at 52.
        int off = 64;
        byte[] msg = new byte[off + dom.length + usr.length + ws.length + lm.length + nt.length];
        System.arraycopy(_SIGNATURE, 0, msg, 0, 8);
        writeInt(msg, 8, 3);
        off = writeSecBuf(msg, 28, dom, off);
        off = writeSecBuf(msg, 36, usr, off);
        off = writeSecBuf(msg, 44, ws, off);
        off = writeSecBuf(msg, 12, lm, off);
        off = writeSecBuf(msg, 20, nt, off);
        // The session key buffer is written empty, pointing at the end of the payload.
        writeSecBuf(msg, 52, new byte[0], off);
        // The flags go at offset 60, after the session key buffer.
        writeInt(msg, 60, flags3);
        return msg;
    }

    // NTLMv1: MD4 of the UTF-16LE password
    static byte[] ntHash(String password)
    {
        // md4 runs over the UTF-16LE bytes, so "ab" is hashed as the four bytes 61 00 62 00.
        return md4(unicode(password));
    }

    static byte[] lmHash(String password) throws GeneralSecurityException
    {
        // The uppercased password, as ISO-8859-1, is cut or zero-padded to 14 bytes;
        // String.getBytes turns characters outside that charset into '?'.
        byte[] key = new byte[14];
        byte[] pw = password.toUpperCase().getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(pw, 0, key, 0, Math.min(pw.length, 14));
        byte[] hash = new byte[16];
        // Each 7-byte half is a DES key, which des spreads over 8 bytes; the two 8-byte
        // ciphertexts form the 16-byte hash.
        System.arraycopy(des(key, 0, _LM_MAGIC), 0, hash, 0, 8);
        System.arraycopy(des(key, 7, _LM_MAGIC), 0, hash, 8, 8);
        return hash;
    }

    static byte[] ntlm2SessionResponse(String password, byte[] challenge, byte[] clientChallenge)
        throws GeneralSecurityException
    {
        // Only the first 8 bytes of the 16-byte MD5 serve as the data DESL encrypts.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(challenge);
        md5.update(clientChallenge);
        byte[] sessionHash = new byte[8];
        System.arraycopy(md5.digest(), 0, sessionHash, 0, 8);
        return desl(ntHash(password), sessionHash);
    }

    // NTOWFv2 = HMAC_MD5(NT hash, UTF-16LE(upper(user) + domain))
    static byte[] ntlmv2Hash(String user, String password, String domain) throws GeneralSecurityException
    {
        // Only the user name is uppercased; the domain keeps its case, and both go in as UTF-16LE.
        return hmacMD5(ntHash(password), unicode(user.toUpperCase() + domain));
    }

    static byte[] ntlmv2Response(String user, String password, String domain, byte[] challenge,
        byte[] clientChallenge, byte[] time, byte[] targetInfo) throws GeneralSecurityException
    {
        // Blob layout: bytes 0 and 1 hold 1 and 1, bytes 2 to 7 stay zero, 8 to 15 hold the time,
        // 16 to 23 the client challenge, 24 to 27 stay zero, then come the target info and 4
        // trailing zero bytes. E.g. 40 bytes of target info give a 72-byte blob and, with the
        // 16-byte proof, an 88-byte NT response.
        byte[] temp = new byte[28 + targetInfo.length + 4];
        temp[0] = 1;
        temp[1] = 1;
        System.arraycopy(time, 0, temp, 8, 8);
        System.arraycopy(clientChallenge, 0, temp, 16, 8);
        System.arraycopy(targetInfo, 0, temp, 28, targetInfo.length);
        // The proof is HMAC-MD5 under the NTLMv2 hash over the server challenge followed by the
        // blob; it is sent in front of the blob.
        byte[] proof = hmacMD5(ntlmv2Hash(user, password, domain), concat(challenge, temp));
        return concat(proof, temp);
    }

    static byte[] lmv2Response(String user, String password, String domain, byte[] challenge,
        byte[] clientChallenge) throws GeneralSecurityException
    {
        // The same construction with the bare client challenge as the blob: 16 bytes of proof plus
        // 8 bytes of challenge, 24 in all.
        byte[] proof = hmacMD5(ntlmv2Hash(user, password, domain), concat(challenge, clientChallenge));
        return concat(proof, clientChallenge);
    }

    // the MsvAvTimestamp (id 7) value of the target information, if the server sent one
    private static byte[] getTimestamp(byte[] targetInfo)
    {
        // Walks entries made of a 2-byte id, a 2-byte length and that many value bytes; id 0 ends
        // the list.
        int i = 0;
        while (i + 4 <= targetInfo.length) {
            int id = readShort(targetInfo, i);
            int len = readShort(targetInfo, i + 2);
            if (id == 0) break;
            // A timestamp entry whose length is not 8, or which would run past the array, is
            // skipped rather than used.
            if (id == 7 && len == 8 && i + 12 <= targetInfo.length) {
                byte[] time = new byte[8];
                System.arraycopy(targetInfo, i + 4, time, 0, 8);
                return time;
            }
            i += 4 + len;
        }
        return null;
    }

    // tenths of microseconds since 1601-01-01, little-endian
    private static byte[] fileTime(long millis)
    {
        // The milliseconds are shifted to count from 1601, then multiplied by 10000 to turn them
        // into 100-ns units; the result is written little-endian.
        long t = (millis + 11644473600000L) * 10000L;
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) b[i] = (byte) (t >>> (8 * i));
        return b;
    }

    // DESL: the 16-byte key padded to 21 bytes gives three DES keys; 24 bytes result
    static byte[] desl(byte[] key16, byte[] data) throws GeneralSecurityException
    {
        // Bytes 16 to 20 stay zero, so the third DES key is the last 2 hash bytes plus zeros; each
        // 7-byte slice encrypts the same 8-byte data.
        byte[] key = new byte[21];
        System.arraycopy(key16, 0, key, 0, 16);
        byte[] out = new byte[24];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(des(key, i * 7, data), 0, out, i * 8, 8);
        }
        return out;
    }

    // DES-ECB of 8 bytes with the 56-bit key at key[off..off+7]
    private static byte[] des(byte[] key, int off, byte[] data) throws GeneralSecurityException
    {
        // Spreads the 56 key bits over 8 bytes, 7 bits per byte in bits 7 to 1; bit 0 is the
        // parity position, which DES ignores.
        byte[] k = new byte[8];
        k[0] = key[off];
        for (int i = 1; i < 7; i++) {
            // E.g. for i=1, bit 7 gets the lowest bit of key[off] and bits 6 to 0 get the top
            // seven bits of key[off+1]; only bits 7 to 1 matter.
            k[i] = (byte) ((key[off + i - 1] << (8 - i)) | ((key[off + i] & 0xff) >>> i));
        }
        k[7] = (byte) (key[off + 6] << 1);
        // NoPadding, because every call encrypts exactly one 8-byte block.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
        return des.doFinal(data, 0, 8);
    }

    private static byte[] hmacMD5(byte[] key, byte[] data) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    /**
     * Left-rotation amounts for MD4's three rounds, indexed by the step modulo 4.
     */
    private static final int[] _S1 = { 3, 7, 11, 19 };
    private static final int[] _S2 = { 3, 5, 9, 13 };
    private static final int[] _S3 = { 3, 9, 11, 15 };

    // MD4 (RFC 1320); the VM offers no MD4 digest
    static byte[] md4(byte[] in)
    {
        // Pads to a multiple of 64 with room for the 0x80 byte and the 8-byte length. E.g. 10
        // input bytes give n=64, while 56 bytes give n=128, since (56+8)/64+1 = 2.
        int n = ((in.length + 8) / 64 + 1) * 64;
        byte[] m = new byte[n];
        System.arraycopy(in, 0, m, 0, in.length);
        m[in.length] = (byte) 0x80;
        // The bit length goes little-endian into the last 8 bytes of the padded message.
        long bits = (long) in.length * 8;
        for (int i = 0; i < 8; i++) m[n - 8 + i] = (byte) (bits >>> (8 * i));

        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] x = new int[16];
        for (int blk = 0; blk < n; blk += 64) {
            // Each 64-byte block becomes sixteen little-endian words through readInt.
            for (int i = 0; i < 16; i++) x[i] = readInt(m, blk + 4 * i);
            int a = h[0], b = h[1], c = h[2], d = h[3];
            // 48 steps, 16 per round. After each step the working variables rotate (a takes d, d
            // takes c, c takes b, b takes the new value), so one expression serves all four
            // positions.
            for (int i = 0; i < 48; i++) {
                int j = i & 15;
                int t;
                // Round 2 visits the words column-wise (0, 4, 8, 12, 1, 5, ...) through
                // (j&3)*4+(j>>2); round 3 visits them in bit-reversed order (0, 8, 4, 12, 2, ...)
                // through the top 4 bits of reverse(j).
                if (i < 16)
                    t = Integer.rotateLeft(a + ((b & c) | (~b & d)) + x[j], _S1[j & 3]);
                else if (i < 32)
                    t = Integer.rotateLeft(a + ((b & c) | (b & d) | (c & d)) + x[(j & 3) * 4 + (j >> 2)] + 0x5a827999, _S2[j & 3]);
                else
                    t = Integer.rotateLeft(a + (b ^ c ^ d) + x[Integer.reverse(j) >>> 28] + 0x6ed9eba1, _S3[j & 3]);
                a = d;
                d = c;
                c = b;
                b = t;
            }
            // The block's result is added into the chaining values, which carry into the next
            // block.
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        byte[] out = new byte[16];
        // The digest is the four chaining words written little-endian, 16 bytes.
        for (int i = 0; i < 4; i++) writeInt(out, 4 * i, h[i]);
        return out;
    }

    private static byte[] unicode(String s)
    {
        // Null becomes an empty array, so a missing name gives a zero-length field.
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] oem(String s)
    {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length);
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static boolean startsWith(byte[] msg, byte[] prefix)
    {
        if (msg.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (msg[i] != prefix[i]) return false;
        }
        return true;
    }

    // security buffer: length, max length (2 bytes each), offset (4 bytes); returns the next offset
    private static int writeSecBuf(byte[] msg, int pos, byte[] data, int off)
    {
        writeShort(msg, pos, data.length);
        writeShort(msg, pos + 2, data.length);
        writeInt(msg, pos + 4, off);
        // The data is copied in at off; callers chain the returned offset so the payloads sit back
        // to back with no gaps.
        System.arraycopy(data, 0, msg, off, data.length);
        return off + data.length;
    }

    private static void writeShort(byte[] b, int pos, int v)
    {
        b[pos] = (byte) v;
        b[pos + 1] = (byte) (v >>> 8);
    }

    private static void writeInt(byte[] b, int pos, int v)
    {
        for (int i = 0; i < 4; i++) b[pos + i] = (byte) (v >>> (8 * i));
    }

    private static int readShort(byte[] b, int pos)
    {
        // Masking with 0xff keeps sign extension out; e.g. the bytes 0x34, 0x12 read as 0x1234.
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] b, int pos)
    {
        // E.g. the bytes 02 00 00 00 read as 2, the message type that getChallenge checks.
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }
}

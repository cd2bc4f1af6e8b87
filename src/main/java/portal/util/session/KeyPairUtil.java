/*
 * Generates 2048-bit RSA key pairs, stores keys as Base64 text in files and reads them back, and
 * signs and verifies UTF-8 strings with SHA256withRSA using Base64 signatures. Private keys go
 * through PKCS#8 encoding and public keys through X.509 encoding, which are the formats getEncoded
 * produces for these keys. Decoding, signing and verification failures are logged and become null
 * or false rather than exceptions, but file reads and writes throw IOException. Run as a program,
 * main writes a new pair to the two given paths.
 */
package portal.util.session;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import portal.util.log.Debug;

public class KeyPairUtil
{
    private static final String LOG_TAG         = "KeyPairUtil" ;
    private static final String KEY_ALGORITHM   = "RSA" ;
    private static final int    KEY_SIZE        = 2048 ;
    private static final String SIG_ALGORITHM   = "SHA256withRSA" ;

    public static void main(String... args) throws Exception {
        // With fewer than two arguments, main prints usage and exits with status 1 before touching
        // any file.
        if(args == null || args.length < 2) {
            System.out.println("Param: <path Private key> <path Public key>") ;
            System.exit(1) ;   
        }

        String pathPrivateKey   = args[0] ,
        pathPublicKey           = args[1] ;
        
        System.out.println("Generate key") ;
        System.out.println("Private key: " + pathPrivateKey) ;
        System.out.println("Public key: "  + pathPublicKey) ;
        KeyPair keyPair = generate() ;
        // The private key is written first, so if the public key write fails, the private key file
        // is already on disk.
        writeFile(keyPair.getPrivate(), pathPrivateKey) ;
        writeFile(keyPair.getPublic(),  pathPublicKey) ;
    }





    public static KeyPair generate() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM) ;
        generator.initialize(KEY_SIZE, new SecureRandom()) ;
        return generator.generateKeyPair() ;
    }

    public static PrivateKey getPrivateKey(KeyPair keyPair) { return keyPair.getPrivate() ; }
    /**
     * Returns null for null or empty input instead of throwing.
     */
    public static PrivateKey getPrivateKey(String encoded) {
        if(encoded == null || encoded.isEmpty()) {
            if(Debug.useDebug()) Debug.debug(LOG_TAG, "getPrivateKey", "Empty input") ;
            return null ;
        }
        try {
            Base64.Decoder decoder = Base64.getDecoder() ;
            // The basic decoder rejects any character outside the Base64 alphabet, such as a
            // trailing newline in a hand-edited file. It throws IllegalArgumentException, which
            // the catch below turns into null.
            byte[] bytes = decoder.decode(encoded) ;
            PKCS8EncodedKeySpec key = new PKCS8EncodedKeySpec(bytes) ;

            KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM) ;
            return factory.generatePrivate(key) ;

        } catch(Exception e) {
            if(Debug.useError()) Debug.exception(e) ;
            return null ;
        }
    }

    public static PublicKey getPublicKey(KeyPair keyPair) { return keyPair.getPublic() ; }
    public static PublicKey getPublicKey(String encoded) {
        if(encoded == null || encoded.isEmpty()) {
            if(Debug.useDebug()) Debug.debug(LOG_TAG, "getPublicKey", "Empty input") ;
            return null ;
        }
        try {
            Base64.Decoder decoder = Base64.getDecoder() ;
            byte[] bytes = decoder.decode(encoded) ;
            // Expects the X.509 SubjectPublicKeyInfo bytes that PublicKey.getEncoded produces for
            // RSA keys.
            X509EncodedKeySpec key = new X509EncodedKeySpec(bytes) ;

            KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM) ;
            return factory.generatePublic(key) ;
        } catch(Exception e) {
            if(Debug.useError()) Debug.exception(e) ;
            return null ;
        }
    }

    /**
     * The basic encoder adds padding but no line breaks, so the output decodes with the decoder
     * used in getPrivateKey and getPublicKey.
     */
    public static String toString(Key key) { return Base64.getEncoder().encodeToString(key.getEncoded()) ; }

    public static void writeFile(Key key, String path) throws IOException { writeFile(key, Paths.get(path)) ; }
    public static void writeFile(Key key, Path path) throws IOException {
        // Base64 output is ASCII, so the platform default charset used by getBytes() gives the
        // same bytes. Files.write creates the file or truncates an existing one.
        Files.write(path, toString(key).getBytes()) ;
    }

    public static String readFile(String path) throws IOException { return readFile(Paths.get(path)) ; }
    public static String readFile(Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path) ;
        // Nothing is trimmed, so a file written by writeFile reads back exactly, while extra
        // whitespace reaches the decoder and makes the result null.
        return new String(bytes) ;
    }
    public static PublicKey  readFilePublicKey(String path) throws IOException { return getPublicKey(readFile(path))  ; }
    public static PublicKey  readFilePublicKey(Path   path) throws IOException { return getPublicKey(readFile(path))  ; }
    public static PrivateKey readFilePrivateKey(String path) throws IOException { return getPrivateKey(readFile(path)) ; }
    public static PrivateKey readFilePrivateKey(Path   path) throws IOException { return getPrivateKey(readFile(path)) ; }







    /**
     * Signs the UTF-8 bytes of data. A 2048-bit key gives a 256-byte signature, which encodes to
     * 344 Base64 characters (86 groups of 4). Returns null for a null key, empty data or any
     * signing error.
     */
    public static String sign(String data, PrivateKey privateKey) {
        if(privateKey == null) { if(Debug.useDebug()) Debug.debug(LOG_TAG, "sign", "Null privateKey") ; return null ; }
        if(data == null || data.isEmpty()) { if(Debug.useDebug()) Debug.debug(LOG_TAG, "sign", "Empty data") ; return null ; }
        try {
            Signature privateSignature = Signature.getInstance(SIG_ALGORITHM) ;
            privateSignature.initSign(privateKey) ;
            privateSignature.update(data.getBytes(StandardCharsets.UTF_8)) ;

            byte[] signature = privateSignature.sign() ;
            return Base64.getEncoder().encodeToString(signature) ;
        } catch(Exception e) { if(Debug.useError()) Debug.exception(e) ; return null ; }
    }
    /**
     * Returns false for a missing key, data or signature, undecodable Base64, an error or a
     * mismatch, so the caller cannot tell these cases apart.
     */
    public static boolean verify(String data, String signature, PublicKey publicKey) {
        if(publicKey == null) { if(Debug.useDebug()) Debug.debug(LOG_TAG, "verify", "Null publicKey") ; return false ; }
        if(data == null || data.isEmpty()) {
        	if(Debug.useDebug()) Debug.debug(LOG_TAG, "verify", "Empty data") ;
        	return false ;
        }
    	if(signature == null || signature.isEmpty()) {
        	if(Debug.useDebug()) Debug.debug(LOG_TAG, "verify", "Empty signature") ;
        	return false ;
        }
        try {
            Signature publicSignature = Signature.getInstance(SIG_ALGORITHM) ;
            publicSignature.initVerify(publicKey) ;
            // data must be encoded as UTF-8 here exactly as in sign, or a valid signature fails to
            // match.
            publicSignature.update(data.getBytes(StandardCharsets.UTF_8)) ;

            byte[] signatureBytes = Base64.getDecoder().decode(signature) ;
            return publicSignature.verify(signatureBytes) ;
        } catch(Exception e) { if(Debug.useError()) Debug.exception(e) ; }
        // Reached only after an exception, because the try block returns on every other path.
        return false ;
    }
}

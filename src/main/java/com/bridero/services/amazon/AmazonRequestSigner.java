package com.bridero.services.amazon;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/*
 * Builds HMAC-SHA256 signed Amazon Product Advertising ItemSearch request URLs
 * from the given access key and secret key.
 */
public final class AmazonRequestSigner {

    /**
     * Builds the Amazon AWS signed request URL for the given request parameters.

     * @param keywords Search term.
     * @param awsAccessKeyId Access key ID.
     * @param awsSecretKey Secret access key.
     * @return Signed URL, or null if the keys are missing or signing cannot be set up.
     */
    public static String buildSignedUrl(String keywords, final String awsAccessKeyId, final String awsSecretKey) {

        // Assigned only inside the try; every failure path returns null, so state is set
        // afterwards.
        final SigningState state;

        try{
            if (awsAccessKeyId == null || awsAccessKeyId.length() == 0) {
                throw new IllegalArgumentException("awsAccessKeyId is null or empty");
            }
            if (awsSecretKey == null || awsSecretKey.length() == 0) {
                throw new IllegalArgumentException("awsSecretKey is null or empty");
            }

            state = new SigningState();

            // The host must be identical in the signed string and the returned URL.
            state.host = "webservices.amazon.in".toLowerCase();
            state.accessKeyId = awsAccessKeyId;
            state.secretKey = awsSecretKey;
            byte[] secretBytes = state.secretKey.getBytes("UTF-8");
            state.keySpec = new SecretKeySpec(secretBytes, "HmacSHA256");
            state.mac = Mac.getInstance("HmacSHA256");
            state.mac.init(state.keySpec);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }


        Map<String, String> params = new HashMap<>();
        params.put("Service", "AWSECommerceService");
        params.put("Operation", "ItemSearch");
        params.put("AWSAccessKeyId", awsAccessKeyId);
        params.put("AssociateTag", "YOUR_ASSOCIATE_TAG");
        params.put("SearchIndex", "All");
        params.put("Keywords", keywords);
        params.put("ResponseGroup", "Images,ItemAttributes,Offers");

        // This replaces the earlier entry with the same value, so the key appears once.
        params.put("AWSAccessKeyId", state.accessKeyId);
        Calendar cal = Calendar.getInstance();
        DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The zone is set to GMT so the literal 'Z' suffix is true.
        dfm.setTimeZone(TimeZone.getTimeZone("GMT"));
        params.put("Timestamp", dfm.format(cal.getTime()));

        // Keys are sorted by plain String order, which is case-sensitive: "AWSAccessKeyId" comes
        // before "AssociateTag" because 'W' sorts before 's'.
        SortedMap<String, String> sortedParamMap = new TreeMap<>(params);
        String canonicalQS = SigningState.canonicalize(sortedParamMap);
        // The method, host, path and query must match the returned URL exactly, or the signature
        // will not verify.
        String toSign = "GET\n" + state.host + "\n" + "/onca/xml" + "\n" + canonicalQS;
        String hmac = state.sign(toSign);
        String sig = SigningState.encode(hmac);
        // The signature is appended after the canonical query and is not part of the signed
        // string.
        return "https://" + state.host  + "/onca/xml"+ "?" + canonicalQS + "&Signature=" + sig;
    }
}

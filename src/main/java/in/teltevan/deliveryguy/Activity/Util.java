package in.teltevan.deliveryguy.Activity;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import in.teltevan.deliveryguy.R;

/**
 * Builds the TransferUtility that uploads proof images, on an S3 client whose endpoint and
 * credentials come from the string settings.
 */
public class Util {

    public static TransferUtility getTransferUtility(Context context) {
        AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(
                context.getString(R.string.S3_ACCESS_KEY), context.getString(R.string.S3_SECRET_KEY)));
        s3Client.setEndpoint(context.getString(R.string.S3_ENDPOINT));
        s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        return new TransferUtility(s3Client, context.getApplicationContext());
    }
}

/*
 * Lazily creates and caches three objects in static fields shared by the whole process, all for
 * AP_NORTHEAST_1: a Cognito caching credentials provider, an S3 client built on that provider, and
 * a TransferUtility built on that client. Each getter builds whatever it needs from the chain
 * below it on first use, so any public call may create all three. Only the application context is
 * handed to the SDK objects.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

/**
 * S3関連ユーティリティクラス.
 */
public final class AWSS3Util {

    /** プールID. */
    private static final String AWSS3_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    /** リージョン. */
    private static final Regions S3_REGION = Regions.AP_NORTHEAST_1;

    /** 認証情報プロバイダ. */
    private static CognitoCachingCredentialsProvider mCredentialsProvider;
    /** AWSS3クライアント. */
    private static AmazonS3Client mS3Client;
    /** TransferUtility. */
    private static TransferUtility mTransferUtility;

    /**
     * コンストラクタ.
     */
    private AWSS3Util() {
    }

    /**
     * オブジェクトが存在しているか確認する.
     *
     * @param aContext
     *            Context
     * @param aBucketName
     *            バケット名
     * @param aObjectName
     *            オブジェクト名
     * @return オブジェクトが存在すればtrue
     */
    public static boolean doesObjectExist(final Context aContext, final String aBucketName, final String aObjectName) {
        // The existence check runs synchronously through the shared client; the first call also
        // creates the client and its credentials provider.
        AmazonS3Client s3Client = getS3Client(aContext);
        return s3Client.doesObjectExist(aBucketName, aObjectName);
    }

    /**
     * 認証情報プロバイダを取得 (シングルトン).
     *
     * @param aContext
     *            Context
     * @return 認証情報プロバイダ
     */
    private static CognitoCachingCredentialsProvider getCredentialsProvider(final Context aContext) {
        // The provider is created once, and after that the context argument is ignored, so later
        // callers' contexts have no effect on it.
        if (mCredentialsProvider == null) {
            mCredentialsProvider = new CognitoCachingCredentialsProvider(aContext.getApplicationContext(), AWSS3_POOL_ID,
                    S3_REGION);
        }
        return mCredentialsProvider;
    }

    /**
     * AWSS3クライアントを取得 (シングルトン).
     *
     * @param aContext
     *            Context
     * @return S3クライアント
     */
    private static AmazonS3Client getS3Client(final Context aContext) {
        if (mS3Client == null) {
            // The cached credentials provider is reused, so this client and any TransferUtility
            // built on it share one provider.
            final CognitoCachingCredentialsProvider credentialsProvider = getCredentialsProvider(aContext.getApplicationContext());
            mS3Client = new AmazonS3Client(credentialsProvider, Region.getRegion(S3_REGION));
        }
        return mS3Client;
    }

    /**
     * TransferUtilityを取得 (シングルトン).
     *
     * @param aContext
     *            Context
     * @return TransferUtility
     */
    public static TransferUtility getTransferUtility(final Context aContext) {
        // This is built only on the first call: the network-loss handler instance is obtained for
        // the application context before the builder wires in the shared S3 client.
        if (mTransferUtility == null) {
            Context appCtx = aContext.getApplicationContext();

            // ネットワーク断ハンドラ登録
            TransferNetworkLossHandler.getInstance(appCtx);

            // TransferUtility 生成
            mTransferUtility = TransferUtility.builder().s3Client(getS3Client(appCtx))
                    .context(appCtx).build();
        }
        return mTransferUtility;
    }
}

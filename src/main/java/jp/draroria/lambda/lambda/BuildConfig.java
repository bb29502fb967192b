package jp.draroria.lambda.lambda;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

/*
 * Data holder for the server's login answer, adding a token and cache and result fields to
 * BaseResponse. LoginManager reads the token, cache version and result code only when the base
 * status code is 0. Cache mode has only a setter in this class.
 */
package cn.ralvotor.adshelf.model;

public final class LoginResponse extends BaseResponse {

    /**
     * Login token.
     */
    private String token;

    /**
     * "CacheVersion" response property value.
     */
    private int cacheVersion;

    /**
     * "CacheMode" response property value.
     */
    private int cacheMode;

    /**
     * Login result code.
     */
    private int resultCode;

    /**
     * Login cache level.
     */
    private int cacheLevel;

    /**
     * Getter for "token".
     * 
     * @return Current value of "token".
     */
    public final String getToken() {
        return token;
    }

    /**
     * Setter for "token".
     * 
     * @param token
     *            Value of "token", newly set
     */
    public final void setToken(String token) {
        this.token = token;
    }

    /**
     * Setter for "CacheVersion" response property.
     * 
     * @param cacheVersion
     *            value to be set
     */
    public final void setCacheVersion(int cacheVersion) {
        this.cacheVersion = cacheVersion;
    }

    /**
     * Getter for "CacheVersion" response property.
     * 
     * @return The "CacheVersion" response property value.
     */
    public final int getCacheVersion() {
        return this.cacheVersion;
    }

    /**
     * Setter for "CacheMode" response property.
     * 
     * @param cacheMode
     *            value to be set
     */
    public final void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    /**
     * Setter for the result code value.
     * 
     * @param resultCode
     *            The result code value.
     */
    public final void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Getter for the result code value.
     * 
     * @return The result code value.
     */
    public final int getResultCode() {
        return this.resultCode;
    }

    /**
     * Getter for "cacheLevel" response property.
     * 
     * @return The "cacheLevel" response property value.
     */
    public final int getCacheLevel() {
        return this.cacheLevel;
    }

    /**
     * Setter for "cacheLevel" response property.
     * 
     * @param cacheLevel
     *            The "cacheLevel" response property value.
     */
    public final void setCacheLevel(int cacheLevel) {
        this.cacheLevel = cacheLevel;
    }

}

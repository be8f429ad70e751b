/*
 * Holds the status code of a server answer; ShelfApi.login records an answer that has no
 * statusCode as -1, so a missing code is never taken for success.
 */
package cn.ralvotor.adshelf.model;

public class BaseResponse {

    /**
     * Status code of the answer, 0 for success.
     */
    private int statusCode;

    /**
     * Getter for the status code.
     * 
     * @return The status code, 0 for success.
     */
    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * Setter for the status code.
     * 
     * @param statusCode
     *            The status code of the answer.
     */
    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

}

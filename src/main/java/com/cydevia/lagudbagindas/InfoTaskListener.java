/*
 * Gets InfoTask's result: success with non-null info, failure on null.
 */
package com.cydevia.lagudbagindas;

interface InfoTaskListener {
    void onTaskFailed();

    void onTaskSuccess(StreamInfo info);
}

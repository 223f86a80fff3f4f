/*
 * Stand-in for the MTOP client SDK (mtopsdk, not served here): a small working client that posts a
 * request object to an MTOP gateway whose address is a setting (Mtop.gateway).
 */
package mtopsdk.mtop.common;

public interface MtopCallback {
    interface MtopFinishListener {
        void onFinished(MtopFinishEvent finishEvent, Object context);
    }
}

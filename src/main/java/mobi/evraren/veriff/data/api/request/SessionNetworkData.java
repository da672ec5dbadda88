/*
 * Mutable holder for the latest server response of each kind, one field per response type,
 * replaced and read back through plain getters and setters. Callers store each response as it
 * arrives and read it later, and clearResponses drops most of them in one call. Every field starts
 * null and nothing is synchronized, so readers must expect null until the matching setter has run.
 */
package mobi.evraren.veriff.data.api.request;

import mobi.evraren.veriff.data.api.request.response.BrowserIdResponse;
import mobi.evraren.veriff.data.api.request.response.DocumentResponse;
import mobi.evraren.veriff.data.api.request.response.StartSessionResponse;
import mobi.evraren.veriff.data.api.request.response.SubmissionResponse;
import mobi.evraren.veriff.data.api.request.response.TwilioVideoCallTokenResponse;
import mobi.evraren.veriff.data.api.request.response.WaitingTimeResponse;

public class SessionNetworkData {

    private BrowserIdResponse browserIdResponse;
    private StartSessionResponse startSessionResponse;
    private DocumentResponse documentResponse;
    private SubmissionResponse submissionResponse;
    private WaitingTimeResponse waitingTimeResponse;
    private TwilioVideoCallTokenResponse twilioVideoCallTokenResponse;

    public StartSessionResponse getStartSessionResponse() {
        return startSessionResponse;
    }

    public void setStartSessionResponse(StartSessionResponse startSessionResponse) {
        this.startSessionResponse = startSessionResponse;
    }

    public BrowserIdResponse getBrowserIdResponse() {
        return browserIdResponse;
    }

    public void setBrowserIdResponse(BrowserIdResponse browserIdResponse) {
        this.browserIdResponse = browserIdResponse;
    }

    public DocumentResponse getDocumentResponse() {
        return documentResponse;
    }

    public void setDocumentResponse(DocumentResponse documentResponse) {
        this.documentResponse = documentResponse;
    }

    public SubmissionResponse getSubmissionResponse() {
        return submissionResponse;
    }

    public void setSubmissionResponse(SubmissionResponse submissionResponse) {
        this.submissionResponse = submissionResponse;
    }

    public WaitingTimeResponse getWaitingTimeResponse() {
        return waitingTimeResponse;
    }

    public void setWaitingTimeResponse(WaitingTimeResponse waitingTimeResponse) {
        this.waitingTimeResponse = waitingTimeResponse;
    }

    /**
     * Resets five of the six fields to null; documentResponse keeps its value, so a document
     * response set earlier is still returned after this call.
     */
    public void clearResponses() {
        startSessionResponse = null;
        browserIdResponse = null;
        submissionResponse = null;
        waitingTimeResponse = null;
        twilioVideoCallTokenResponse = null;
    }

    public TwilioVideoCallTokenResponse getTwilioVideoCallTokenResponse() {
        return twilioVideoCallTokenResponse;
    }
}

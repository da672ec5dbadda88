package mobi.evraren.veriff.data.api.request.response;

/**
 * Reply to a status change of the verification.
 */
public class SubmissionResponse extends StatusResponse {
}

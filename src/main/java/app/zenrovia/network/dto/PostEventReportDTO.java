package app.zenrovia.network.dto;

/**
 * Body of a report that the user recently took part in an event. Nothing in the app fills one in
 * yet, so it declares no fields and is sent as an empty JSON object.
 */
public class PostEventReportDTO {
}

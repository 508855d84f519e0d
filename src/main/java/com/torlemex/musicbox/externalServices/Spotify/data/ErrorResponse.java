package com.torlemex.musicbox.externalServices.Spotify.data;

/**
 * The body of a failed call: {"error": {"status": ..., "message": ...}}.
 */
public class ErrorResponse {
    public Error error;

    public static class Error {
        public int status;
        public String message;
    }
}

package com.pb.spectrum.component.index.configuration;

import javax.ws.rs.core.Response.Status;

public class IndexMetadataException extends Exception
{
    private Status errorCode;

    public void setErrorCode(Status errorCode) {
        this.errorCode = errorCode;
    }

    public Status getErrorCode() {
        return errorCode;
    }

    private static final long serialVersionUID = -5891471484606079700L;


    public IndexMetadataException()
    {
        super();
    }

    /**
     * This constructor allows a specific message for the exception.
     *
     * @param message  -  the message for this exception
     */
    public IndexMetadataException(String message)
    {
        super(message);
    }

    /**
     * This constructor wraps the cause of the exception.
     *
     * @param cause  -  the cause of this exception
     */
    public IndexMetadataException(Throwable cause)
    {
        super(cause);
    }

    /**
     * This constructor allows a specific message and cause for the exception.
     *
     * @param message -  the message for this exception
     * @param cause   -  the cause of this exception
     */
    public IndexMetadataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

package com.pb.spectrum.component.index.configuration;

import java.io.Serializable;

public class IndexConfigurationException extends Exception implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public IndexConfigurationException()
    {
        super();
    }

    /**
     * This constructor allows a specific message for the exception.
     * 
     * @param message  -  the message for this exception
     */
    public IndexConfigurationException(String message) 
    {
        super(message);
    }
    
    /**
     * This constructor wraps the cause of the exception.
     * 
     * @param cause  -  the cause of this exception
     */
    public IndexConfigurationException(Throwable cause) 
    {
        super(cause);
    }

    /**
     * This constructor allows a specific message and cause for the exception.
     * 
     * @param message -  the message for this exception
     * @param cause   -  the cause of this exception
     */
    public IndexConfigurationException(String message, Throwable cause) 
    {
        super(message, cause);
    }
}

package uk.org.galrivio.exceptions;

/**
 * A file cannot be requested from the CMS.
 */
public class DownloadException extends Exception
{
    public DownloadException(String message)
    {
        super(message);
    }
}

package watchdata.watchsafe;

/**
 * The automatic refresh. WatchSAFE declares a field of it and never starts one.
 */
public class RefreshThread
{
}

package watchdata.watchsafe;

/**
 * Lets one part of the program at a time talk to the token.
 */
public class Mutex
{
	private boolean m_bLocked = false;

	public synchronized void acquire() throws InterruptedException
	{
		while (m_bLocked)
			wait();
		m_bLocked = true;
	}

	public synchronized void release()
	{
		m_bLocked = false;
		notifyAll();
	}
}

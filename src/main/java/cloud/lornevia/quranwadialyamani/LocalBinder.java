package cloud.lornevia.quranwadialyamani;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to clients of a local service; the clients read the service from serviceRef
public class LocalBinder<T> extends Binder
{
	// Weak, so a client that keeps the binder does not keep a destroyed service alive
	public final WeakReference<T> serviceRef;

	/**
	 * serviceRef.get() returns null once the service has been collected, so clients must check it.
	 */
	public LocalBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}

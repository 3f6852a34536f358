package app.epsilon;

/** Package-private lambda target used by the application. */ @FunctionalInterface interface ThrowingTask {
	void run() throws InterruptedException, java.net.MalformedURLException;
}

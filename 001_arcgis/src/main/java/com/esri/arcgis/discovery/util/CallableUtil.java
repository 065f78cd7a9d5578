package com.esri.arcgis.discovery.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>Utility class to perform actions on concurrent callables.</p>
 *
 */
public class CallableUtil {

	/**
	 * Retry the Callable until it returns true, up to the given number of attempts.
	 * An exception thrown by the Callable counts as a failed attempt.
	 *
	 * @param maxRetries max number of retries
	 * @param waitBetweenAttemptsInMillis interval between retries
	 * @param errorMessage message used as exception message
	 * @param retryCondition Callable instance
	 * @throws Exception If the condition never became true.
	 */
	public static void retryUntil(int maxRetries, int waitBetweenAttemptsInMillis, String errorMessage, Callable<Boolean> retryCondition) throws Exception {
		boolean condition = false;
		for(int i=0; i<maxRetries; i++){
			try {
	            condition = retryCondition.call();
	        } catch (Exception ex) {
	        	condition = false;
	        }

			try {
	            if (condition) {
	            	break;
	            }
	        } catch (Exception ex) {
	           throw ex;
	        }

			try {
	            Thread.sleep(waitBetweenAttemptsInMillis);
	        } catch (Exception ex) {
	           throw ex;
	        }
		}

		try {
	           if (!condition) {
	               throw new Exception(errorMessage);
	           }
	       } catch (Exception ex) {
	           throw ex;
	       }
	}

	/**
	 * Retry the Callable until it returns true, up to the given number of attempts.
	 * An exception thrown by the Callable counts as a failed attempt; the last one
	 * is attached as the cause of the thrown exception.
	 *
	 * @param maxRetries max number of retries
	 * @param waitBetweenAttemptsInMillis interval between retries
	 * @param errorMessage message used as exception message
	 * @param retryCondition Callable instance
	 * @throws Exception If the condition never became true.
	 */
	public static void retryUntil2(int maxRetries, int waitBetweenAttemptsInMillis, String errorMessage, Callable<Boolean> retryCondition) throws Exception {
		boolean condition = false;
		Exception exception = null;
		for(int i=0; i<maxRetries; i++){
			try {
	            condition = retryCondition.call();
	        } catch (Exception ex) {
	        	exception = ex;
	        	condition = false;
	        }

			try {
	            if (condition) {
	            	break;
	            }
	        } catch (Exception ex) {
	           throw ex;
	        }

			try {
	            Thread.sleep(waitBetweenAttemptsInMillis);
	        } catch (Exception ex) {
	           throw ex;
	        }
		}

		try {
            if (!condition) {
        		if(exception != null)
        			throw new Exception(errorMessage, exception);

            	throw new Exception(errorMessage);
            }
        } catch (Exception ex) {
            throw ex;
        }
	}

	/**
	 * <p>Execute the callable in a non-blocking manner.</p>
	 */
	public static void executeNonBlocking(Callable<Void> task) {
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		try{
			executorService.submit(task);
		}catch(Exception ex_){
			throw new RuntimeException(ex_);
		}finally{
			executorService.shutdown();
		}
	}
}

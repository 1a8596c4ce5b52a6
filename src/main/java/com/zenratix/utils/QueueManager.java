/*
 * The unbounded queue through which the accounting server hands failed calls to the processor
 * thread.
 */
package com.zenratix.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.zenratix.accounting.AccountingRequestDTO;

public class QueueManager {
	public static BlockingQueue<AccountingRequestDTO> failedQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
}

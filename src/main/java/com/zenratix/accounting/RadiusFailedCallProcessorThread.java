/*
 * Runs a background thread that takes accounting requests from QueueManager.failedQueue one at a
 * time and writes each one as a row in a monthly failed-CDR table. A second entry point writes the
 * same kind of row into a parallel auth-failed table; run does not call it. Each insert first
 * fills in any originating or terminating client account IDs that are missing. It then finds the
 * longest calling-ID prefix that matches each dialed number and strips that prefix off. Finally it
 * either leaves the destination codes null for free pin-to-pin calls or gets them from
 * BillGenerator. The table name ends with disconnectTime divided by a 30-day month in
 * milliseconds. When an insert fails, the code creates the table through CDRTableUtil and retries
 * once if the table was new. Connections come from DBManagerFailed and are handed back in each
 * finally block.
 */
package com.zenratix.accounting;

import billing.BillDTO;
import billing.BillGenerator;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.QueueManager;
import com.zenratix.utils.RadiusConfiguration;
import com.reve.db.manager.DBManagerFailed;
import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pin.PinRepository;

/**
 * Worker thread named "FailedCallProcessor", used as one shared instance reached through
 * getInstance.
 */
public class RadiusFailedCallProcessorThread extends Thread 

{
	static Logger logger = LoggerFactory.getLogger(RadiusFailedCallProcessorThread.class);
	
	
	/**
	 * 30 days times 24 hours times 60 minutes times 60 seconds times 1000 ms gives 2,592,000,000
	 * ms. The long literals keep the product from overflowing int.
	 */
	final static long MILLIS_IN_MONTH = 30l * 24l * 60l * 60l * 1000l;
	/**
	 * Read once per loop pass. After stopService the loop exits only once the blocking take
	 * returns.
	 */
	boolean running = true;
	int portToListen;
	
	/**
	 * Volatile so that the unsynchronized null check in getInstance sees a fully built instance.
	 * createInstance checks again under the class lock, so only one instance is created.
	 */
	public static volatile RadiusFailedCallProcessorThread failedCallProcessor = null;
	
	public RadiusFailedCallProcessorThread(){
		super("FailedCallProcessor");
	}
	
	public static RadiusFailedCallProcessorThread getInstance(){
		if(failedCallProcessor == null)
			createInstance();
		return failedCallProcessor;
	}
	
	/**
	 * Second null check under the static lock; two threads racing past getInstance still get the
	 * same object.
	 */
	private synchronized static RadiusFailedCallProcessorThread createInstance(){
		if(failedCallProcessor == null){
			failedCallProcessor = new RadiusFailedCallProcessorThread();
		}
		return failedCallProcessor;
	}
	
	/**
	 * Handles one queued request per pass. Every Throwable is caught and logged, so a bad request
	 * never ends the thread.
	 */
	public void run() {
		while(running)
		{
			try {
				logger.debug("Failed Call queue size:{}", QueueManager.failedQueue.size());
				
				// Blocks until a request is queued, so the loop does not spin on an empty queue.
				AccountingRequestDTO accountingRequest = QueueManager.failedQueue.take();
				insertFailedCDR(accountingRequest);
				
			} catch (Throwable t){
				logger.error("Error in worker thread ", t);
			}
			
		}
	}
	
	public void stopService(){
		running = false;
	}

	/**
	 * Writes one failed-call CDR. The dialed numbers on accReq are changed in place when a
	 * calling-ID prefix is stripped. Errors inside the try are logged and not rethrown.
	 */
	public void insertFailedCDR(AccountingRequestDTO accReq) throws Exception {
		
		// Rows with no called number are dropped without writing anything; "-1" counts as absent
		// just like null or empty.
		if (accReq.dialedNumberIn == null || accReq.dialedNumberIn.equals("-1") || accReq.dialedNumberIn.isEmpty()){
			logger.debug("Found call without Called_Station_Id:{}", accReq.dialedNumberIn);
			return;
		}else{
			logger.debug("Called_Station_Id_In:{}", accReq.dialedNumberIn);
			logger.debug("Called_Station_Id_Out:{}", accReq.dialedNumberOut);
		}
		
		Connection cn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		// The table suffix is the month index. For example, disconnectTime 1,700,000,000,000
		// divided by 2,592,000,000 truncates to 655, which gives vbFailedCDR_655.
		String extension = accReq.disconnectTime / MILLIS_IN_MONTH + "";
		
		// Used only in the outer catch, to tell a row that is already stored from other insert
		// errors.
		String failedUniqueCheckSql="select cdrID from vbFailedCDR_"+extension + " where uniqueStr = ?";
		
		// Twenty-four placeholders in column order; callType is last and is bound at index 24.
		String insertFailedSql = "insert into vbFailedCDR_"+extension+"(cdrID, orgIPAddress, nasIPAddress, terIPAddress," +
				" userName, callingStationID, orgClientAccountID, terClientAccountID, incomingCallingID," +
				" outgoingCallingID, calledStationID, accessNumber, setupTime," +
				" disconnectTime, orgDestCode, terDestCode, orgCodec, terCodec, disconnectCauseCode, uniqueStr,acctSessionID,orgPort,terPort,callType) values " +
				"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		try{
			

			cn = DBManagerFailed.getInstance().getConnection();
			ps = cn.prepareStatement(insertFailedSql);
			
			stmt = cn.createStatement();
			long orgClientAccountID = accReq.orgClientAccountID;
			long terClientAccountID = accReq.terClientAccountID;
			String incomingCallingID = null;
			String outgoingCallingID = null;
			//find terminating calling id
			if (terClientAccountID == -1) {
				
				// A terminating account of -1 means the request did not carry one, so it is looked
				// up from the terminating IP, port, dialed number and route flag.
				terClientAccountID = AccountingAuthenticationUtil 
						.getTerminatingClientAccountID(accReq.terminatingIPAddress
								,accReq.terminatingPort ,accReq.dialedNumberOut,accReq.forwardedCallByRoute);
				
				if(terClientAccountID != -1){
					// Keeps the longest matching prefix. With a list of "88" and "8801" and a
					// dialed number "8801712345", "8801" wins.
					ArrayList<String> allCallingIDList = CallingIDRepository
							.getInstance()
							.getTerBothCallingIDList(terClientAccountID);
					if (allCallingIDList != null) {
						for (String callingID : allCallingIDList) {
							if (accReq.dialedNumberOut.startsWith(callingID)) 
							{
								if(outgoingCallingID == null || 
										outgoingCallingID.length() < callingID.length()) {
									outgoingCallingID = callingID;
								}
							}
						}
					}
				}
				
			}else{
				// When the request already names the terminating account, terPrefix is taken as
				// the outgoing calling ID without a prefix match.
				outgoingCallingID = accReq.terPrefix;
			}
			if (outgoingCallingID != null){
				// Continuing the example, the prefix "8801" leaves "712345" as the number that is
				// stored and rated.
				accReq.dialedNumberOut = accReq.dialedNumberOut.substring(outgoingCallingID.length());
			}
			
			
			// The originating account is looked up only when the request carries -1.
			if(orgClientAccountID == -1){
				orgClientAccountID = AccountingAuthenticationUtil
						.getOriginatingClientAccountID(accReq.userName, accReq.dialedNumberIn, accReq.callerIdIn, accReq.remoteAddress,
								accReq.orgPort);
			}
			
			// Same longest-prefix search as on the terminating side, but against the originating
			// list and the incoming dialed number.
			if (orgClientAccountID != -1) {
				ArrayList<String> allCallingIDList = CallingIDRepository.getInstance()
						.getOrgBothCallingIDList(orgClientAccountID);
				if (allCallingIDList != null) {
					for (String callingID : allCallingIDList) {
						if (accReq.dialedNumberIn.startsWith(callingID))	{
							if(incomingCallingID == null || incomingCallingID.length() < callingID.length()) {
								incomingCallingID = callingID;
							}
						}
					}
					if(incomingCallingID != null){
						accReq.dialedNumberIn = accReq.dialedNumberIn.substring(incomingCallingID.length());
					}
				}
			}
			
			// The cdrID is taken from the "vbStop_Accounting_Request" sequence, not from the
			// failed-CDR table.
			long stopAccountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
			
			ps.setLong(1, stopAccountingRequestID);
			
			// The originating, NAS and terminating addresses are stored as numbers produced by
			// IPConvert.
			ps.setLong(2, IPConvert.stringToLong(accReq.remoteAddress));
			ps.setLong(3, IPConvert.stringToLong(accReq.switchIpAddress));
			ps.setLong(4, IPConvert.stringToLong(accReq.terminatingIPAddress));	
			ps.setString(5, accReq.userName);
			ps.setString(6, accReq.callerIdIn);		
			ps.setLong(7, orgClientAccountID);
			ps.setLong(8, terClientAccountID);
			ps.setString(9, incomingCallingID);
			ps.setString(10, outgoingCallingID);
			ps.setString(11, accReq.dialedNumberIn);
			ps.setString(12, accReq.Access_Number);
			ps.setLong(13, accReq.setupTime);
			ps.setLong(14, accReq.disconnectTime);
			
			int freePinToPinCall =0 ;
			// If configuration value 30 is missing or is not a number, freePinToPinCall stays 0
			// and calls are rated.
			try {
				freePinToPinCall=Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(30L)); // free pinTopin  call=1 OR NOT=0
			}catch (Exception e) {
			}
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
			// A call counts as free pin-to-pin only if all of these hold: the terminating client
			// has customer type 1, it owns a pin, and the setting is 1. Such a call is stored with
			// null destination codes and is not rated.
			if(clientDTO != null && clientDTO.getCustomerTypeID()==1 && 
					PinRepository.getInstance().getPinByAccountID(terClientAccountID)!=null &&freePinToPinCall==1){
				ps.setString(15, null);
				ps.setString(16, null);
				ps.setString(17, accReq.Src_Codec);
				ps.setString(18, accReq.Dst_Codec);
				
				int disconnectCause = 0;	
				if(accReq.disconnectCause != null && !accReq.disconnectCause.isEmpty()){
					try {
						// The cause is read as hexadecimal, so "10" is stored as 16; text that
						// cannot be parsed leaves 0.
						disconnectCause = Integer.parseInt(accReq.disconnectCause, 16);
					} catch (NumberFormatException e) {
						//could not parse disconnect cause
					}
				}
				
				ps.setInt(19, disconnectCause);
				ps.setString(20, accReq.uniqueCheckingStr);
				ps.setString(21, accReq.acctSessionId);
				
				ps.setInt(22, accReq.orgPort);
				ps.setInt(23, accReq.terminatingPort);
				ps.setInt(24, accReq.callType);
				
				// When the insert fails, the code tries to create the month's table. If the table
				// was new, it retries once and runs CHECK TABLE. Otherwise the failure is logged
				// as a duplicate uniqueStr and nothing else is done.
				try{
					ps.execute();	
				} catch (Exception e){
					boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbFailedCDR", extension, stmt);
					if(createdNewTable){
						logger.error("Error While Inserting Failed CDR", e);
						ps.execute();
						String failedCDRCheck = "check table vbFailedCDR_"+extension;
						stmt.execute(failedCDRCheck);
					}else{
						logger.error("Duplicate Accounting Request for Failed unique Str:{}", accReq.uniqueCheckingStr);
					}
				}
			}else {
				
				// Rated path: BillGenerator fills in the origin and destination codes that go into
				// columns 15 and 16.
				BillGenerator bg = new BillGenerator();
				String terNumberToCheckRate = accReq.dialedNumberOut;
				// A terDestCode sent with the request takes priority over the stripped dialed
				// number when looking up the terminating rate.
				if(!(accReq.terDestCode == null || accReq.terDestCode.isEmpty())){
					terNumberToCheckRate = accReq.terDestCode;
					logger.debug("ter number to check rate:{}", terNumberToCheckRate);
				}
				
		        BillDTO billdto = new BillDTO();
		        // billdto is passed in and read afterwards, so the bill call must finish before
		        // columns 15 and 16 are bound.
		        bg.getBillInformation(orgClientAccountID,
						terClientAccountID, incomingCallingID, outgoingCallingID,
						accReq.dialedNumberIn, terNumberToCheckRate, accReq.accessNumberSellingRateId,
						accReq.switchIpAddress,accReq.connectTime ,accReq.disconnectTime,false, billdto);
				
				ps.setString(15, billdto.getOrgDestCode());
				ps.setString(16, billdto.getTerDestCode());
				ps.setString(17, accReq.Src_Codec);
				ps.setString(18, accReq.Dst_Codec);
				
				int disconnectCause = 0;	
				if(accReq.disconnectCause != null && !accReq.disconnectCause.isEmpty()){
					try {
						disconnectCause = Integer.parseInt(accReq.disconnectCause, 16);
					} catch (NumberFormatException e) {
						//could not parse disconnect cause
					}
				}
				
				ps.setInt(19, disconnectCause);
				ps.setString(20, accReq.uniqueCheckingStr);
				ps.setString(21, accReq.acctSessionId);
				
				ps.setInt(22, accReq.orgPort);
				ps.setInt(23, accReq.terminatingPort);
				ps.setInt(24, accReq.callType);
				
				// Same recovery as the free-call branch, but without the CHECK TABLE after the
				// retry.
				try{
					ps.execute();	
				} catch (Exception e){
					boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbFailedCDR", extension, stmt);
					if(createdNewTable){
						logger.error("Error While Inserting Failed CDR", e);
						ps.execute();
					}else{
						logger.error("Duplicate Accouting Request for Failed unique Str:{}", accReq.uniqueCheckingStr);
					}
				}
			}
			
		}catch (Exception e) {
			// This decides whether the error came from a uniqueStr that is already stored or from
			// something else, so duplicates are logged without a stack trace. With no connection,
			// or when the check itself fails, the error is logged with its stack trace.
			boolean duplicate=false;
			if (cn != null){
				try (PreparedStatement uniquePS = cn.prepareStatement(failedUniqueCheckSql)){
					uniquePS.setString(1, accReq.uniqueCheckingStr);
					ResultSet unique = uniquePS.executeQuery();
					if (unique.next()){
						duplicate=true;
					}
					unique.close();
				} catch (Exception checkError){
				}
			}
			if (!duplicate){
				logger.error("Error while Inserting Failed CDR",e);
			}else{
				logger.error("Got Duplicate Failed CDR Accounting Packet");
			}
		}finally{
			// Resources are released in reverse order and any close error is swallowed, so the
			// connection goes back to DBManagerFailed even if a close fails.
			if(stmt != null){
				try{stmt.close();} catch(Exception e){}
			}
			if(ps != null){
				try{ps.close();} catch(Exception e){}
			}
			if(cn != null){
				try{DBManagerFailed.getInstance().freeConnection(cn);} catch(Throwable t){}
			}
		}
			
	}

	/**
	 * Writes a row into vbAuthFailedCDR_ with 23 columns and no callType. Unlike insertFailedCDR,
	 * it does not skip requests without a called number. It also ignores any account IDs in the
	 * request and always looks up both accounts.
	 */
	public void insertAuthFailedCDR(AccountingRequestDTO accReq) throws Exception {
		
		logger.debug("Called_Station_Id_In:{}", accReq.dialedNumberIn);
		logger.debug("Called_Station_Id_Out:{}", accReq.dialedNumberOut);
		
		Connection cn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		String extension = accReq.disconnectTime / MILLIS_IN_MONTH + "";
		
		String insertFailedSql = "insert into vbAuthFailedCDR_"+extension+"(cdrID, orgIPAddress, nasIPAddress, terIPAddress," +
				" userName, callingStationID, orgClientAccountID, terClientAccountID, incomingCallingID," +
				" outgoingCallingID, calledStationID, accessNumber, setupTime," +
				" disconnectTime, orgDestCode, terDestCode, orgCodec, terCodec, disconnectCauseCode, uniqueStr,acctSessionID,orgPort,terPort) values " +
				"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		try{
			

			cn = DBManagerFailed.getInstance().getConnection();
			ps = cn.prepareStatement(insertFailedSql);
			
			stmt = cn.createStatement();
			// Both accounts start as -1 and are replaced by the lookups below.
			long orgClientAccountID = -1;
			long terClientAccountID = -1;
			String incomingCallingID = null;
			String outgoingCallingID = null;
			//find terminating calling id
			
			terClientAccountID = AccountingAuthenticationUtil 
					.getTerminatingClientAccountID(accReq.terminatingIPAddress
							,accReq.terminatingPort ,accReq.dialedNumberOut,accReq.forwardedCallByRoute);
			
			if(terClientAccountID != -1){
				ArrayList<String> allCallingIDList = CallingIDRepository
						.getInstance()
						.getTerBothCallingIDList(terClientAccountID);
				if (allCallingIDList != null) {
					for (String callingID : allCallingIDList) {
						if (accReq.dialedNumberOut.startsWith(callingID)) 
						{
							if(outgoingCallingID == null || 
									outgoingCallingID.length() < callingID.length()) {
								outgoingCallingID = callingID;
							}
						}
					}
				
					// Here the outgoing prefix is stripped only when a terminating account and its
					// calling-ID list were both found.
					if (outgoingCallingID != null){
						accReq.dialedNumberOut = accReq.dialedNumberOut.substring(outgoingCallingID.length());
					}
				}
			}

			
			// The originating account is always looked up, even if the request already carries
			// one.
			orgClientAccountID = AccountingAuthenticationUtil
					.getOriginatingClientAccountID(accReq.userName, accReq.dialedNumberIn, accReq.callerIdIn, accReq.remoteAddress,
							accReq.orgPort);
			
			
			if (orgClientAccountID != -1) {
				ArrayList<String> allCallingIDList = CallingIDRepository.getInstance()
						.getOrgBothCallingIDList(orgClientAccountID);
				if (allCallingIDList != null) {
					for (String callingID : allCallingIDList) {
						if (accReq.dialedNumberIn.startsWith(callingID))	{
							if(incomingCallingID == null || incomingCallingID.length() < callingID.length()) {
								incomingCallingID = callingID;
							}
						}
					}
					if(incomingCallingID != null){
						accReq.dialedNumberIn = accReq.dialedNumberIn.substring(incomingCallingID.length());
					}
				}
			}
			
			
			long stopAccountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
			
			ps.setLong(1, stopAccountingRequestID);
			
			ps.setLong(2, IPConvert.stringToLong(accReq.remoteAddress));
			ps.setLong(3, IPConvert.stringToLong(accReq.switchIpAddress));
			ps.setLong(4, IPConvert.stringToLong(accReq.terminatingIPAddress));	
			ps.setString(5, accReq.userName);
			ps.setString(6, accReq.callerIdIn);		
			ps.setLong(7, orgClientAccountID);
			ps.setLong(8, terClientAccountID);
			ps.setString(9, incomingCallingID);
			ps.setString(10, outgoingCallingID);
			ps.setString(11, accReq.dialedNumberIn);
			ps.setString(12, accReq.Access_Number);
			ps.setLong(13, accReq.setupTime);
			ps.setLong(14, accReq.disconnectTime);
			
			
			
			// Only a pin on the terminating account is checked; there is no customer-type or
			// configuration test. A match leaves the destination codes null.
			if(PinRepository.getInstance().getPinByAccountID(terClientAccountID)!= null){
				ps.setString(15, null);
				ps.setString(16, null);
				ps.setString(17, accReq.Src_Codec);
				ps.setString(18, accReq.Dst_Codec);
				
				int disconnectCause = 0;	
				if(accReq.disconnectCause != null && !accReq.disconnectCause.isEmpty()){
					try {
						disconnectCause = Integer.parseInt(accReq.disconnectCause, 16);
					} catch (NumberFormatException e) {
						//could not parse disconnect cause
					}
				}
				
				ps.setInt(19, disconnectCause);
				ps.setString(20, accReq.uniqueCheckingStr);
				ps.setString(21, accReq.acctSessionId);
				
				ps.setInt(22, accReq.orgPort);
				ps.setInt(23, accReq.terminatingPort);
				
				try{
					ps.execute();	
				} catch (Exception e){
					// If the table was just created, the insert is retried once; otherwise the
					// failure is logged as a duplicate.
					boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbAuthFailedCDR", extension, stmt);
					if(createdNewTable){
						logger.error("Error While Inserting Auth Failed CDR", e);
						ps.execute();
					}else{
						logger.error("Duplicate Accouting Request for Auth Failed unique Str:{}", accReq.uniqueCheckingStr);
					}
				}
			}else {
				
				BillGenerator bg = new BillGenerator();
				
		        BillDTO billdto = new BillDTO();
		        // Rating uses terDestCode when the request has one; otherwise it uses the dialed
		        // number with its prefix removed, as insertFailedCDR does.
		        bg.getBillInformation(orgClientAccountID,
						terClientAccountID, incomingCallingID, outgoingCallingID,
						accReq.dialedNumberIn, accReq.terDestCode == null || accReq.terDestCode.isEmpty() ? accReq.dialedNumberOut : accReq.terDestCode, accReq.accessNumberSellingRateId,
						accReq.switchIpAddress,accReq.connectTime ,accReq.disconnectTime,false, billdto);
				
				ps.setString(15, billdto.getOrgDestCode());
				ps.setString(16, billdto.getTerDestCode());
				ps.setString(17, accReq.Src_Codec);
				ps.setString(18, accReq.Dst_Codec);
				
				int disconnectCause = 0;	
				if(accReq.disconnectCause != null && !accReq.disconnectCause.isEmpty()){
					try {
						disconnectCause = Integer.parseInt(accReq.disconnectCause, 16);
					} catch (NumberFormatException e) {
						//could not parse disconnect cause
					}
				}
				
				ps.setInt(19, disconnectCause);
				ps.setString(20, accReq.uniqueCheckingStr);
				ps.setString(21, accReq.acctSessionId);
				
				ps.setInt(22, accReq.orgPort);
				ps.setInt(23, accReq.terminatingPort);
				
				// This branch logs the original error, creates the table if needed and retries
				// once when it was new. A failure on the retry goes to the outer catch.
				try{
					ps.execute();	
				} catch (Exception e){
						logger.error("Error While Inserting Auth Failed CDR", e);
						boolean createdNewTable=CDRTableUtil.createTableIfDontExists("vbAuthFailedCDR", extension, stmt);
						if (createdNewTable){
							ps.execute();
						}
						logger.error("Error While Inserting Auth Failed CDR", e);
				}
			}
			
		}catch (Exception e) {
			// Any failure, including a failed retry, is logged with its stack trace and not passed
			// to the caller.
			logger.error("Error while Inserting Auth failed CDR",e);
		}finally{
			if(stmt != null){
				try{stmt.close();} catch(Exception e){}
			}
			if(ps != null){
				try{ps.close();} catch(Exception e){}
			}
			if(cn != null){
				try{DBManagerFailed.getInstance().freeConnection(cn);} catch(Throwable t){}
			}
		}
			
	}
}

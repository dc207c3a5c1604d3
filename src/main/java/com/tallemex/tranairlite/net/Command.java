package com.tallemex.tranairlite.net;

/**
 * Command codes carried by a TallemexMessage. Renaming a constant changes its name() and valueOf()
 * lookup, and inserting or reordering constants changes ordinal(), so keep names and order stable.
 */
public enum Command {
	ACK,
	ACCPT,  // Accept New Job Offering
	ACPTM,  // Accept New Multi Pickup Job Offering
	AMILE,  // Set airport to miles
	AMILM,  // Airport Code
	ATDST,  // extra toll descriptions
	BID,    // Bid
	BMILE,  // Set black book to miles
	BMILM,  // Black Book From Dispatcher... Added to current black book
	BOOK,
	BUSY,
	CALL,   // Dispatcher Initiated Supervisor Chat Request
	CALLM,  // Supervisor Chat Sent To Driver
	CLEAR,  // Delete Completed Job, Enable New Jobs *and* Reset Dispatcher History (usually last command in job flow)
	CMILE,  // Message To The Client (driver) To Create A Settings File
	CMPG,
	CMPM,
	CMPGM,
	COMP,   // Completed Job... Set Status To Wait For Next Job Offering
	COMPG,
	COMPM,
	COMPP,
	DELJM,  // Clear Job History
	DMILE,  // Set dropoff list to miles
	DUMP,
	EACCT,  // Multiple fare duration (time)
	EACTM,  // Multiple fare duration (miles)
	EMILE,  // Set extended (local hourly) to miles
	EMILM,  // Confirm Notification From The Client (driver) Successfully Created A Settings File
	EPMT,   // Multiple Fare Information (Completed Jobs)
	EPMTM,  // Multiple Fare Information (In Progress Jobs)
	FLAGM,
	GPS,    // GPS Form
	JOB,    // New Job Offering
	JOBM,   // New Multi Pickup Job Offering
	JOBO,   // Send Open Job Offering To Driver
	JOBOM,  // Send Open Multi Pickup Job Offering To Driver
	LOAD,   // Reload Database
	LOADM,  // Message To The Client (driver) To Reload The Database
	LOGOF,  // Log Off Requested
	LOGON,  // Log On Requested (Client (driver) Response To UPDT)
	MCOMP,
	MPMT,   // Multi Pickup Jobs Initiated (multiple job flow only)
	MSG,    // Simple Text Message From Client (driver)
	/**
	 * PollingService acks every polled message except this one.
	 */
	MSGF,   // Message Failure From The Dispatcher... Not Online
	MSGN,   // Message Notification From The Dispatcher
	NOSHM,
	NOSHO,
	REJCM,
	REJCT,
	SOON,
	SOONM,
	START,  // Start Of Job Notification
	STARTM, // Start Multiple Jobs (multi-flow only) Notification
	STARTX,
	STAT,   // Request Driver Online Status
	UPDT,   // Request Comm From The Unit To Update Gps Info
	ZONE,   // Zone File Update
	ZONEA,  // Zone File Add
	LOPT,	// Login with Call Number and Password
	LOPTM,
	COMPR,	// Receipt request
	CMPMR
}

/*
 * Drives a card reader attached through a CH34x USB serial driver: it opens and configures the
 * link, reads second-generation ID cards and the device SAM number, runs M1 block operations, and
 * exchanges NFC commands with contactless cards. Every device request is wrapped in a frame
 * (five-byte header, two length bytes, body, XOR checksum) and goes through one of three
 * send-and-receive routines, which return the raw reply buffer or null. The volatile isConn and
 * isRead flags are shared by all of them: isConn gates every command, and isRead lets one exchange
 * run at a time so close() can wait for it. Callers must call init before any command and close
 * afterwards.
 */
package com.milatro.otg.sdk;

import android.content.Context;
import android.os.SystemClock;

import cn.wch.ch34xuartdriver.MyApp;

import com.example.libdecodewlt.RAW2BMP;

public class HSCH340SDK {
	/**
	 * Set true only by init once the serial parameters are applied; cleared by close and by an
	 * exchange that finds the driver disconnected.
	 */
	public volatile boolean isConn=false;
	/**
	 * True while a send2Recv* exchange is in progress; a second exchange started meanwhile gets
	 * null at once instead of mixing its bytes into the same reply.
	 */
	public volatile boolean isRead=false;
	/**
	 * Stays true after a failed SetConfig, so a later init with another baud rate skips permission
	 * and enumeration and only retries the configuration.
	 */
	public boolean m_ComInit = false;	
	private Context context;
	
	/**
	 * Static, so the constructor's assignment through this replaces the value for every instance.
	 */
	static String filepath="";
	
	public HSCH340SDK(Context context,String path)throws Exception{
		this.context = context;
		this.filepath=path;
	}
	
	/**
	 * Return codes: 0 connected or already connected, 1 permission refused or enumeration returned
	 * -1, 2 UART init failed, 3 no device connection, 4 other enumeration result, 5 SetConfig
	 * failed.
	 */
	public int init(int baud) {
		int retval = 0;
		if (isConn)
			return 0;
		if (!m_ComInit) {
			// A nonzero permission result leaves m_ComInit false, which falls through to the final
			// else and returns 1.
			retval =MyApp. driver.ResumeUsbPermission();
			if (retval == 0) {// 打开设备
				retval = MyApp.driver.ResumeUsbList();
				if (retval == -1)// ResumeUsbList方法用于枚举CH34X设备以及打开相关设备
				{
					MyApp.driver.CloseDevice();
					return 1;
				} else if (retval == 0) {
					if (MyApp.driver.mDeviceConnection != null) {
						if (!MyApp.driver.UartInit()) {
							return 2;
						}
					} else {
						return 3;
					}
					m_ComInit = true;	
				} else {					
					return 4;					
				}
			}
		}		
		if (m_ComInit) {		     
	         // Applies the baud rate with 8 data bits, 1 stop bit and zero for the two remaining
	         // settings.
	         if (MyApp.driver.SetConfig(baud, (byte)8, (byte)1, (byte)0, (byte)0)==false) 
	         {	   
	        	 return 5;         
	         }
	         isConn = true;
		}
		else{
				return 1;
		}
		return 0;
	}
	
	/**
	 * Clearing isConn first makes a running exchange leave its loop at its next connection check,
	 * and that path resets isRead.
	 */
	public int close(){
		isConn = false;
		// Polls up to 40 times at 100 ms, about 4 seconds; if a read is still active it returns 1
		// and leaves the device open with isConn already false.
		for(int i=0;i<40;i++)
		{
			if(isRead==false) 
				break; 
			SystemClock.sleep(100);
		}
		if(isRead) 
			return 1;

		closeDevice(); 
		m_ComInit = false;
		return 0;
	}
		
	/**
	 * A null reply throws NullPointerException at the status check and, like any other exception,
	 * yields an empty string; status byte 9 must be 0x90.
	 */
	public String GetSAM(){
		if(isConn==false) return "";
		String strSAM = "";
		byte[] samResponse;		
		try{
			samResponse=this.send2Recv(Hs_Cmd.cmd_SAM, 800);
			if(samResponse[9]==(byte)0x90) strSAM=AnalyzeSAM(samResponse);	
		}
		catch(Exception ex) {
			strSAM="";
		}
		return strSAM;
	}//获取设备SAM号
	
	/**
	 * Returns 0 when the card is found and selected, 1 when selection fails, 2 when finding fails,
	 * 3 when not connected.
	 */
	public int Authenticate(long timeOut){
		if(this.isConn==false) return 3;
		if(startFindIDCard(timeOut)==0){
			if(selectIDCard(timeOut)==0){
				return 0;
			}else{
				return 1;
			}
		}else{
			return 2;
		}
		
	}
	/**
	 * Runs find and select but ignores both results, so it returns 0 whenever the link is
	 * connected.
	 */
	public int NotAuthenticate(long timeOut){
		if(this.isConn==false) return 3;
		startFindIDCard(timeOut);
		selectIDCard(timeOut);
		return 0;
	}//未授权 not authenticate
	
	
	/**
	 * Returns 0 on success, 3 when not connected, 6 when status byte 9 is not 0x90 (-112 as a
	 * signed byte), and -1 on any exception, including a null reply.
	 */
	public int Read_Card(HSIDCardInfo ic,long timeOut) {
		if (this.isConn == false)
			return 3;
		try {
			byte[] personBuf = new byte[256];
			byte[] fpData = new byte[1024];
			byte[] wltData = new byte[1024];
			byte[] recv;
			recv = send2Recv(Hs_Cmd.cmd_read_ftp, timeOut);
			if (recv[9] != -112)
				return 6;
			// Reply layout: 256 text bytes from offset 16, 1024 photo bytes from 272 and 1024
			// fingerprint bytes from 1296, so a full reply reaches offset 2320; the 4096-byte
			// receive buffer keeps these copies in range.
			System.arraycopy(recv, 16, personBuf, 0, personBuf.length);
			System.arraycopy(recv, 272, wltData, 0, wltData.length);
			System.arraycopy(recv, 1296, fpData, 0, fpData.length);
			ic.setwltdata(wltData);
			ic.setFpDate(fpData);
			Utility.PersonInfoUtoG(personBuf,ic);
			byte[] uid = send2Recv(Hs_Cmd.cmd_UID, timeOut);
			String strUID = "";
			// The UID is taken only when length byte 6 equals 12; bytes 10 to 17 become 16
			// uppercase hex digits, and otherwise the UID is left unset while the call still
			// returns 0.
			if (uid[6] == 12) {
				for (int i = 10; i < 18; i++) {
					strUID = strUID + String.format("%02X", uid[i]);
				}
				ic.setUID(strUID);
			}
			return 0;
		} catch (Exception ex) {
			return -1;
		}
	}//读二代证信息
	
	/**
	 * Any exception from the decoder becomes -1.
	 */
	public int Unpack(byte[] wltdata, char[] RGBdata) {
		try{
			return Utility.PersonInfoPic(wltdata, RGBdata);
		}catch(Exception ex){
			return -1;
		}
	}
	
	/**
	 * Success requires bytes 7 and 8 to be zero and byte 9 to be 0x9F; a null reply (timeout, busy
	 * link, bad header or checksum) gives 1.
	 */
	private byte startFindIDCard(long timeOut) {
		byte[] recvl;
		byte status = 0;
		if ((recvl = send2Recv(Hs_Cmd.cmd_find, timeOut)) == null) {
			status = 1;
		} else if (recvl[7] == 0 && recvl[8] == 0 && recvl[9] == (byte) (0x9F)) {
			status = 0;
		} else {
			status = 2;
		}
		return status;// 0表示OK, 1表示超时, 2表示无卡
	}

	private byte selectIDCard(long timeOut) {
		byte Status = 0;
		// A complete frame with length 3 and checksum 0x21, which is 0x00^0x03^0x20^0x02, so XOR
		// over bytes 5 to 9 is zero, as the receiver requires.
		byte[] recvl = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03,
				(byte) 0x20, (byte) 0x02, (byte) 0x21 };
		if ((recvl = send2Recv(recvl, timeOut)) == null) {
			Status = 1;
		} else if (recvl[7] != 0
				|| recvl[8] != 0
				|| !((recvl[9] == -112) || (recvl[9] == -127))) {
			Status = 2;
		}
		return Status;// 0表示OK
	}


	private String AnalyzeSAM(byte[] sambuffer) {
		if (sambuffer.length < 10) {
			return "";
		}
		if (sambuffer[9] != -112) {	
			return "设备SAM号读取错误";
		}
		byte[] samdate = new byte[4];
		System.arraycopy(sambuffer, 14, samdate, 0, 4);
		byte[] samtenid = new byte[4];
		System.arraycopy(sambuffer, 18, samtenid, 0, 4);
		byte[] samstr = new byte[4];
		System.arraycopy(sambuffer, 22, samstr, 0, 4);
		// Bytes 10 and 12 print as two-digit decimals; the three 4-byte groups are read
		// little-endian and zero-padded to 10 digits.
		return String.format("%02d.%02d-%010d-%010d-%010d",
				sambuffer[10], sambuffer[12], getLong(samdate),
				getLong(samtenid), getLong(samstr));
	}
	
	/**
	 * Little-endian: buf[j] is shifted by 8*j, and & 0xff stops sign extension;
	 * {0x01,0x02,0x00,0x00} gives 0x0201 = 513, and four bytes never exceed 4294967295, which fits
	 * ten digits.
	 */
	private static long getLong(byte[] buf) {
		long i = 0;
		for (int j = 0; j < buf.length; j++) {
			i |= (long) (buf[j] & 0xff) << (j * 8);
		}
		return i;
	}
	
	public int unpack(byte[] wltdata,byte[] bmpBuf,String filepath){
		int Eor;
		// Sized for 102 by 126 pixels at 3 bytes each, 38556 bytes; only the decoder's result is
		// returned, not that of BGR2BMP.
		byte[] BGRbuf = new byte[102 * 126 * 3];
		Eor = RAW2BMP.HS_RAW2BMP(wltdata, BGRbuf, 602);
		RAW2BMP.BGR2BMP(BGRbuf, bmpBuf, filepath);
		return Eor;
	}
	
	//send
	private byte[] send2Recv(byte[] sendBuf,long timeout){
		// The timeout covers the whole reply, since both read loops measure from the same
		// startTime taken after the write.
		if(!isConn) return null;
		if(isRead) return null;
		isRead=true;
		long startTime;
		byte[] recv = new byte[4096];
		byte[] rbuf = new byte[4096];
		int dataLen,leftLen,count=0,readCount;
		HSLOG.ADDLog("下发:", sendBuf);
		try{
			writeData(sendBuf, sendBuf.length);
			startTime=System.currentTimeMillis();
			while(System.currentTimeMillis()-startTime<timeout){
				// A zero-byte read triggers a connection check; if the driver reports it gone, the
				// device is closed and the loop ends at the isConn check below.
				readCount=readData(rbuf, 4096);				
				if(readCount ==0)
				{
					if(!isConnected())
					{
						isConn=false;
                        closeDevice();
					}
				}
				System.arraycopy(rbuf, 0, recv, count, readCount);
				count=count+readCount;
				// More than 7 bytes means the 5-byte header and 2-byte length have arrived; if
				// time runs out first, the header check below fails and null is returned.
				if(count>7) break;
				Thread.sleep(10);
				if(!isConn){
					isRead=false;
					return null;
				}
			}
			//先判断头
			if(!(recv[0]==(byte)0xAA&&recv[1]==(byte)0xAA&&recv[2]==(byte)0xAA&&recv[3]==(byte)0x96&&recv[4]==(byte)0x69)){
				HSLOG.ADDLog("接收:", recv, count);
				isRead=false;
				return null;
			}
			//获取后面数据包的长度
			dataLen = Utility.BYTE2INT(recv, 5, 2);
			if(dataLen<4){
				HSLOG.ADDLog("接收:", recv, count);
				isRead=false;
				return null;
			}
			//开始等待后面的数据包
			leftLen=dataLen+7-count;
			while(leftLen>0&&System.currentTimeMillis()-startTime<timeout){
				readCount=readData(rbuf, 4096);
				if(readCount>0){
					// A reply longer than the 4096-byte buffer makes this copy throw, which the
					// catch turns into a null result.
					System.arraycopy(rbuf, 0, recv, count, readCount);
					leftLen=leftLen-readCount;
					count=count+readCount;
				}
				Thread.sleep(10);
				if(!isConn){
					isRead=false;
					return null;
				}
			}
			if(leftLen>0){
				HSLOG.ADDLog("接收:", recv, count);
				isRead=false;
				return null;
			}
			//校验校验和
			dataLen=dataLen+7-5;
			byte chk = 0;
			for(int i=0;i<dataLen;i++){
				chk=(byte) (chk^recv[5+i]);
			}
			if(chk!=0){
				HSLOG.ADDLog("接收:", recv, count);
				isRead=false;
				return null;
			}
		}
		catch(NullPointerException ex){
			recv=null;
		}
		catch(Exception ex){
			recv=null;
		}
		HSLOG.ADDLog("接收:", recv, count);
		isRead=false;
		return recv;
	}
	/**
	 * Same framing and checks as send2Recv, but it sends only the first len bytes of a padded
	 * buffer and logs nothing.
	 */
	private byte[] send2RecvNFC(byte[] sendBuf,long timeout,int len){
		if(!isConn) return null;
		if(isRead) return null;
		isRead=true;
		long startTime;
		byte[] recv = new byte[4096],rbuf = new byte[4096];
		int dataLen,leftLen,count=0,readCount;
		try{
			writeData(sendBuf, len);
			startTime=System.currentTimeMillis();
			while(System.currentTimeMillis()-startTime<timeout){
				readCount=readData(rbuf, 4096);
				if(readCount ==0)
                {
					if(!isConnected())
                    {
						isConn=false;
                         closeDevice();
                    }  
                }
				System.arraycopy(rbuf, 0, recv, count, readCount);
				count=count+readCount;
				if(count>7)break;
				Thread.sleep(10);
				if(!isConn){
					isRead=false;
					return null;
				}
			}
			//先判断头
			if(!(recv[0]==(byte)0xAA&&recv[1]==(byte)0xAA&&recv[2]==(byte)0xAA&&recv[3]==(byte)0x96&&recv[4]==(byte)0x69)){
				isRead=false;
				return null;
			}
			//获取后面数据包的长度
			dataLen = Utility.BYTE2INT(recv, 5, 2);
			if(dataLen<4){
				isRead=false;
				return null;
			}
			//开始等待后面的数据包
			leftLen=dataLen+7-count;
			while(leftLen>0&&System.currentTimeMillis()-startTime<timeout){
				readCount=readData(rbuf, 4096);
				if(readCount>0){
					System.arraycopy(rbuf, 0, recv, count, readCount);
					leftLen=leftLen-readCount;
					count=count+readCount;
				}
				Thread.sleep(10);
				if(!isConn){
					isRead=false;
					return null;
				}
			}
			if(leftLen>0){
				isRead=false;
				return null;
			}
			//校验校验和
			dataLen=dataLen+7-5;
			byte chk = 0;
			for(int i=0;i<dataLen;i++){
				chk=(byte) (chk^recv[5+i]);
			}
			if(chk!=0){
				isRead=false;
				return null;
			}
		}
		catch(NullPointerException ex){
			recv=null;
		}
		catch(Exception ex){
			recv=null;
		}
		isRead=false;
		return recv;
	}
	
	/**
	 * Waits 100 ms after the write and uses 1024-byte buffers; unlike the other two it checks no
	 * checksum and returns the buffer even if the rest of the frame did not arrive in time.
	 */
	private byte[] send2RecvM1(byte[] sendBuf,long timeout,int len){
		if(!isConn) return null;
		if(isRead) return null;
		isRead=true;
		HSLOG.ADDLog("下发:", sendBuf,len);
		long startTime;
		byte[] recv = new byte[1024],rbuf = new byte[1024];
		int dataLen,count=0,readCount;
		try{
			writeData(sendBuf, len);
			Thread.sleep(100);
			startTime=System.currentTimeMillis();
			while(System.currentTimeMillis()-startTime<timeout){
				readCount=readData(rbuf, 1024);
				if(readCount ==0)
                {
					if(!isConnected())
                    {
						isConn=false;
                         closeDevice();
                    }  
                }
				System.arraycopy(rbuf, 0, recv, count, readCount);
				count=count+readCount;
				if(count>7) break;
				//没有连接后退出
				if(!isConn){
					isRead=false;
					return null;
				}
				Thread.sleep(10);
			}
			//先判断头
			if(!(recv[0]==(byte)0xAA&&recv[1]==(byte)0xAA&&recv[2]==(byte)0xAA&&recv[3]==(byte)0x96&&recv[4]==(byte)0x69)){
				HSLOG.ADDLog("接收:", recv, count);
				isRead=false;
				return null;
			}
			//获取后面数据包的长度
			dataLen = Utility.BYTE2INT(recv, 5, 2);
			if(dataLen<4){
				HSLOG.ADDLog("接收:", recv, count);
				isRead=false;
				return null;
			}
			//开始等待后面的数据包
			dataLen=dataLen+7-count;
			while(dataLen>0&&System.currentTimeMillis()-startTime<timeout){
				readCount=readData(rbuf, 1024);
				if(readCount>0){
					System.arraycopy(rbuf, 0, recv, count, readCount);
					dataLen=dataLen-readCount;
					count=count+readCount;
				}
				Thread.sleep(10);
				if(!isConn){
					isRead=false;
					return null;
				}
			}
		}
		catch(NullPointerException ex){
			recv=null;
		}
		catch(Exception ex){
			recv=null;
		}
		HSLOG.ADDLog("接收:", recv, count);
		isRead=false;
		return recv;
	}//end send
	
	/**
	 * Request Tag
	 * @param	nMode	request mode
	 * @param	pSNR	Return card serial number
	 * @param	pTagType	return TagType codes 
	 */
	public int M1_Request(byte nMode,byte[] pSNR,byte[] pTagType)
	{
		// M1 commands return 0 on success, 1 when the reply body starts 00 00 F1, 2 when the
		// exchange fails, 3 when not connected, and 4 for an all-zero serial number or an empty
		// reply body.
		if(this.isConn==false) return 3;//Not connected device
		byte[] CmdBuf = new byte[64];
		byte[] ReadBuf=new byte[1024];
		int nLen=0;
		// Mode 0 sends 0x00 as the third command byte; any other mode sends 0x01.
		if(nMode==0) {
			CmdBuf[0]=(byte)0x00;
			CmdBuf[1]=(byte)0x61;
			CmdBuf[2]=(byte)0x00;
		}
		else {
			CmdBuf[0]=(byte)0x00;
			CmdBuf[1]=(byte)0x61;
			CmdBuf[2]=(byte)0x01;
		}
		nLen=3;
		int Eor=M1Send(CmdBuf,nLen,ReadBuf);
		if(Eor==1) {
			if(ReadBuf[0]==(byte)0x00&&ReadBuf[1]==(byte)0x00&&ReadBuf[2]==(byte)0xf1)
				return 1;
			// ReadBuf starts at the reply body, so the serial number is at 3 to 6 and the tag type
			// at 7 and 8.
			System.arraycopy(ReadBuf, 3, pSNR, 0, 4);									
			if(pSNR[0]==0&&pSNR[1]==0&&pSNR[2]==0&&pSNR[3]==0)
				return 4; 
			System.arraycopy(ReadBuf, 7, pTagType, 0, 2);		    			    	
		    return 0; 
		}
		return Eor;
	}
	
	public int M1_Auth(byte nMode,byte[] pSNR,byte nBlock,byte[] KeyBuff)
	{	
		if(this.isConn==false) return 3;//Not connected device
		byte[] CmdBuf = new byte[64];
		byte[] RetBuf=new byte[1024];
		int nLen=0;
		// Command layout: two command bytes, mode, 4-byte serial at 3, block at 7, 6-byte key at
		// 8, 14 bytes in all; pSNR is overwritten with the serial from the reply.
		CmdBuf[0]=(byte)0x00;
		CmdBuf[1]=(byte)0x62;
		CmdBuf[2]=nMode;		
		System.arraycopy(pSNR, 0, CmdBuf, 3, 4);		
		CmdBuf[7]=nBlock;		
		System.arraycopy(KeyBuff, 0, CmdBuf, 8, 6);
		nLen=14;
		int Eor=M1Send(CmdBuf,nLen,RetBuf);
		if(Eor==1) {
			if(RetBuf[0]==(byte)0x00&&RetBuf[1]==(byte)0x00&&RetBuf[2]==(byte)0xf1)
				return 1;
			System.arraycopy(RetBuf, 3, pSNR, 0, 4); 			
			if(pSNR[0]==0&&pSNR[1]==0&&pSNR[2]==0&&pSNR[3]==0)
				return 4;				    	
		    return 0; 
		}
		return Eor;
		
	}
	
	public int M1_Read(byte nMode,byte[] pSNR,byte nBlock,byte[] KeyBuff,byte[] ReadBuff)
	{	
		if(this.isConn==false) return 3;//Not connected device
		byte[] CmdBuf = new byte[64];
		byte[] RetBuf=new byte[1024];
		int nLen=0;
		CmdBuf[0]=(byte)0x00;
		CmdBuf[1]=(byte)0x63;
		CmdBuf[2]=nMode;		
		System.arraycopy(pSNR, 0, CmdBuf, 3, 4);		
		CmdBuf[7]=nBlock;		
		System.arraycopy(KeyBuff, 0, CmdBuf, 8, 6);
		nLen=14;
		int Eor=M1Send(CmdBuf,nLen,RetBuf);
		if(Eor==1) {
			if(RetBuf[0]==(byte)0x00&&RetBuf[1]==(byte)0x00&&RetBuf[2]==(byte)0xf1)
				return 1;
			System.arraycopy(RetBuf, 3, pSNR, 0, 4); 			
			if(pSNR[0]==0&&pSNR[1]==0&&pSNR[2]==0&&pSNR[3]==0)
				return 4;	
			// The 16 block bytes follow the serial number in the reply body.
			System.arraycopy(RetBuf, 7, ReadBuff, 0, 16); 			
		    return 0; 
		}
		return Eor;
		
	}
	
	public int M1_Write(byte nMode,byte[] pSNR,byte nBlock,byte[] KeyBuff,byte[] WriteBuff)
	{	
		if(this.isConn==false) return 3;//Not connected device
		byte[] CmdBuf = new byte[64];
		byte[] RetBuf=new byte[1024];
		int nLen=0;
		CmdBuf[0]=(byte)0x00;
		CmdBuf[1]=(byte)0x64;
		CmdBuf[2]=nMode;		
		System.arraycopy(pSNR, 0, CmdBuf, 3, 4);		
		CmdBuf[7]=nBlock;		
		System.arraycopy(KeyBuff, 0, CmdBuf, 8, 6);
		// The 16 data bytes follow the key, giving a 30-byte command.
		System.arraycopy(WriteBuff, 0, CmdBuf, 14, 16);
		nLen=30;
		int Eor=M1Send(CmdBuf,nLen,RetBuf);
		if(Eor==1) {
			if(RetBuf[0]==(byte)0x00&&RetBuf[1]==(byte)0x00&&RetBuf[2]==(byte)0xf1)
				return 1;
			System.arraycopy(RetBuf, 3, pSNR, 0, 4); 			
			if(pSNR[0]==0&&pSNR[1]==0&&pSNR[2]==0&&pSNR[3]==0)
				return 4; 			
		    return 0; 
		}
		return Eor;
		
	}
	
	public int M1_Vaule(byte nMode,byte[] pSNR,byte nBlock,byte[] KeyBuff,byte nFuncType,byte[] SetBuff)
	{	
		if(this.isConn==false) return 3;//Not connected device
		byte[] CmdBuf = new byte[64];
		byte[] RetBuf=new byte[1024];
		int nLen=0;
		CmdBuf[0]=(byte)0x00;
		CmdBuf[1]=(byte)0x64;
		CmdBuf[2]=nMode;		
		System.arraycopy(pSNR, 0, CmdBuf, 3, 4);			
		CmdBuf[7]=nBlock;		
		System.arraycopy(KeyBuff, 0, CmdBuf, 8, 6);
		CmdBuf[14]=nFuncType;
		nLen=15;
		// Function type 3 appends one byte, type 5 appends none and instead reads 4 bytes back
		// from reply offset 4 into SetBuff, and every other type appends 4 bytes.
		if(nFuncType==3)
		{
			CmdBuf[15]=SetBuff[0];
			nLen+=1;
		}else if(nFuncType!=5)
		{
			System.arraycopy(SetBuff, 0, CmdBuf, 15, 4);
			nLen+=4;
		}
		int Eor=M1Send(CmdBuf,nLen,RetBuf);
		if(Eor==1) {
			if(RetBuf[0]==(byte)0x00&&RetBuf[1]==(byte)0x00&&RetBuf[2]==(byte)0xf1)
				return 1;
			System.arraycopy(RetBuf, 3, pSNR, 0, 4);				
			if(pSNR[0]==0&&pSNR[1]==0&&pSNR[2]==0&&pSNR[3]==0)
				return 4; 	
			if(nFuncType==5)
				System.arraycopy(RetBuf, 4, SetBuff, 0, 4);
		    return 0; 
		}
		return Eor;
	}//end M1
	
	/**
	 * Select Tag
	 * @param	pSNR	Return card serial number
	 * @param	ATQA	return TagType codes 
	 */
	public int NFC_Find(byte[] pSNR,byte[] ATQA)
	{
		// Returns 0 on success, 3 when not connected, 2 when the length computed from the reply
		// length bytes is under 9, and NFCSend's negative code on failure.
		if(this.isConn==false) return 3;//Not connected device
		byte[] CmdBuf = new byte[64];
		byte[] RetBuf=new byte[1024];
		byte[] ReadLen=new byte[2];
		int nLen=0;
		CmdBuf[0]=(byte)0x00;
		CmdBuf[1]=(byte)0x51;
		nLen=2;
		int Eor=NFCSend(CmdBuf,nLen,RetBuf,ReadLen);
		if(Eor>0) {
			if(ReadLen[0]*16+ReadLen[1]<9)
					return 2; 
			System.arraycopy(RetBuf, 3, pSNR, 0, 4); 				   
			System.arraycopy(RetBuf, 7, ATQA, 0, 2);  		
		    return 0; 
		}
		return Eor;
		
	}
		
	/**
	 * Send file
	 * @param	SendBuf	
	 * @param	Sendlen	Send the data length
	 * @param	ReadBuf	return result
	 */
	public int NFC_Read(byte[] SendBuf,int Sendlen,byte[] ReadBuf)
	{
		// Sendlen must be at most 54, because NFCSend builds a 64-byte frame of 7+(2+Sendlen)+1
		// bytes; a larger value throws.
		if(this.isConn==false) return -3;//Not connected device
		byte[] CmdBuf = new byte[64];
		byte[] RetBuf=new byte[1024];
		byte[] ReadLen=new byte[2];
		int nLen=0;
		CmdBuf[0]=(byte)0x00;
		CmdBuf[1]=(byte)0x52;
	    System.arraycopy(SendBuf, 0, CmdBuf, 2, Sendlen);  
		nLen=2+Sendlen;
		int Eor=NFCSend(CmdBuf,nLen,RetBuf,ReadLen);
		if(Eor>0) {
			// Big-endian length field minus one for the checksum; for length bytes {0x00,0x0C} it
			// copies and returns 11.
			nLen=(ReadLen[0]&0xff)*256+(ReadLen[1]&0xff)-1;
			System.arraycopy(RetBuf, 0, ReadBuf, 0, nLen); 					    	
		    return nLen; 
		}
		return -1;
		
	}

	/**
	 * Resets the contactless card, selects the payment application
	 * and reads the financial card data
	 * @param	FisCardID	返回卡号：5A
	 * @param	LifeEndData	返回卡失效时间：5F24
	 * @param	FisCardIDLen	返回的卡号长度
	 */
	public int GetFisCardID(byte[] FisCardID,byte[] LifeEndData,byte[] FisCardIDLen)
	{
		// Each step waits 300 ms before the next; an interrupt restores the interrupt flag and
		// returns -1, and a step whose reply body is 10 bytes or fewer returns -1.
		if(this.isConn==false) return 3;//Not connected device
		byte[] RetBuf=new byte[1024];
		byte[] ReadLen=new byte[2];
		byte[] Cmd_Reset=new byte[]{0x00,(byte)0x51};		
		byte[] Cmd_APDU=new byte[]{0x00,(byte)0x52,0x13,0x00,(byte)0xA4,0x04,0x00,0x0E,
				(byte)0x31,(byte)0x50,(byte)0x41,(byte)0x59,(byte)0x2E,(byte)0x53,(byte)0x59,(byte)0x53,
				(byte)0x2E,(byte)0x44,(byte)0x44,(byte)0x46,(byte)0x30,(byte)0x31};//Choose the financial payment program, select 1PAY.SYS.DDF01				
		byte[] Cmd_PSE=new byte[]{0x00,(byte)0x52,0x05,0x00,(byte)0xB2,0x01,0x0C};//Read the PSE catalog directory				
		byte[] Cmd_ADF=new byte[]{0x00,(byte)0x52,0x0D,0x00,(byte)0xA4,0x04,0x00,0x08,
				(byte)0xA0,0x00,0x00,0x03,0x33,0x01,0x01,0x01};//Selects the application ADF，Select CUP MIS	
		byte[] Cmd_ReadFisCard=new byte[]{0x00,(byte)0x52,0x05,0x00,(byte)0xB2,0x01,0x14};//读金融卡	
		int IDLen=0;
		int Eor=NFCSend(Cmd_Reset,Cmd_Reset.length,RetBuf,ReadLen);
		if(Eor<=0) return Eor;   
		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
			return -1;
			} 
		RetBuf=new byte[1024];
		Eor =NFCSend(Cmd_APDU, Cmd_APDU.length,RetBuf,ReadLen); 
		if(Eor<=0) return Eor;      
		if(Eor<=10) return -1;     
	    try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				return -1;
			} 
		RetBuf=new byte[1024];
		Eor =NFCSend(Cmd_PSE, Cmd_PSE.length,RetBuf,ReadLen); 
		if(Eor<=0) return Eor;      
		if(Eor<=10) return -1;  	    	
	    try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
			return -1;
		} 
	    RetBuf=new byte[1024];
	    Eor=NFCSend(Cmd_ADF, Cmd_ADF.length,RetBuf,ReadLen);  
		if(Eor<=0) return Eor;      
		if(Eor<=10) return -1;      
	    try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				return -1;
			} 
	    RetBuf=new byte[1024];
		for(int i=1;i<=7;i++)
		{
			// Byte 5 of the command is swept from 1 to 7, so seven records are read in turn.
			Cmd_ReadFisCard[5]=(byte)i;
			Eor=NFCSend(Cmd_ReadFisCard, Cmd_ReadFisCard.length,RetBuf,ReadLen);   
			if(Eor>0) {
				int ILen=Utility.BYTE2INT(ReadLen,0,2); 			
				for(int j=0;j<ILen;j++){
					// Scans byte by byte: the first 0x5A followed by a length from 1 to 39
					// supplies the card number, and later matches are ignored.
					if(RetBuf[j]==(byte)0x5a){
						if(IDLen==0){  	
							IDLen=RetBuf[j+1];
							if(IDLen>0&&IDLen<40) {				    
								FisCardIDLen[0]=RetBuf[j+1];
								System.arraycopy(RetBuf, j+1+1, FisCardID, 0, IDLen);	
							}
							else IDLen=0;
						}
					}else if(RetBuf[j]==(byte)0x5f&&RetBuf[j+1]==(byte)0x24)
					{	
							// Skips the two tag bytes and the length byte and copies 3 bytes; a
							// later match overwrites an earlier one.
							System.arraycopy(RetBuf, j+3, LifeEndData, 0, 3);
					}
				}
			}
		    try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					return -1;
				} 
		}
		// Success depends only on the card number; a missing 5F24 value does not change the
		// result.
		if(IDLen>0)return 0;
	
		return 4;//cant read
	}
	
	/**
	 * Length byte 6 is nLen+1 to include the checksum; for {0x00,0x51} the frame is AA AA AA 96 69
	 * 00 03 00 51 52, with 0x52 = 0x00^0x03^0x00^0x51.
	 */
	public int NFCSend(byte[] SendBuf,int nLen,byte[] ReadBuf,byte[] ReadLen)
	{					
		int LenRead=0;
		int LenCmd=0;
	    byte CHK_SUM=0;
		byte []CmdHead= new byte[]{(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69};
		byte[] tmpSendBuf = new byte[64];
		System.arraycopy(CmdHead, 0, tmpSendBuf, 0, CmdHead.length);
	    tmpSendBuf[5] = (byte) 0x00;
	    tmpSendBuf[6] = (byte) (nLen + 1);
	    // nLen above 56 overruns the 64-byte frame and throws, since that frame needs 7+nLen+1
	    // bytes.
	    System.arraycopy(SendBuf, 0, tmpSendBuf, 7, nLen);		    
	    CHK_SUM=0;
	    for(int j=0;j<(nLen + 2);j++) {
	    	CHK_SUM ^= tmpSendBuf[5 + j];
	    }
	    tmpSendBuf[7+nLen] = CHK_SUM;
		LenCmd=7+nLen+1;
		byte[] rbuf=send2RecvNFC(tmpSendBuf,3000,LenCmd);
		if(rbuf==null) return -1;
		// Returns the body length without the checksum and copies both length bytes into ReadLen;
		// a failed exchange gives -1.
		LenRead=Utility.BYTE2INT(rbuf,5,2);	
		if(LenRead>0)
		{
			System.arraycopy(rbuf, 5, ReadLen, 0, 2);
			System.arraycopy(rbuf, 7, ReadBuf, 0, LenRead - 1);            			
			return LenRead-1;
		}
		return -2;

	}
	
	/**
	 * Uses the same framing as NFCSend; on success it copies the reply body without the checksum,
	 * LenRead-8 bytes, and returns 1.
	 */
	public int M1Send(byte[] SendBuf,int nLen,byte[] ReadBuf)
	{			
		int LenRead=0;
		int LenCmd=0;
	    byte CHK_SUM=0;
		byte []CmdHead= new byte[]{(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69};
		byte[] tmpSendBuf = new byte[64];
		System.arraycopy(CmdHead, 0, tmpSendBuf, 0, CmdHead.length);
	    tmpSendBuf[5] = (byte) 0x00;
	    tmpSendBuf[6] = (byte) (nLen + 1);
	    System.arraycopy(SendBuf, 0, tmpSendBuf, 7, nLen);		    
	    CHK_SUM=0;
	    for(int j=0;j<(nLen + 2);j++) {
	    	CHK_SUM ^= tmpSendBuf[5 + j];
	    }
	    tmpSendBuf[7+nLen] = CHK_SUM;
		LenCmd=7+nLen+1;
		byte[] rbuf=send2RecvM1(tmpSendBuf,3000,LenCmd);
		if(rbuf==null) return 2;//连接模块失败
		if(rbuf.length<8) return 2;//连接模块失败
		LenRead=Utility.BYTE2INT(rbuf,5,2)+7;	
		if(LenRead>8)
		{
			System.arraycopy(rbuf, 7, ReadBuf, 0, LenRead-8);            			
			return 1;
		}
		return 4;

	}//end M1	

	// The transport: the CH340 USB driver here; HsSerialPortSDK routes these to its UART node.
	protected void writeData(byte[] buf, int len) throws Exception {
		MyApp.driver.WriteData(buf, len);
	}

	protected int readData(byte[] buf, int len) throws Exception {
		return MyApp.driver.ReadData(buf, len);
	}

	/**
	 * Consulted only after a read returns zero bytes, to tell an idle line from a lost device.
	 */
	protected boolean isConnected() {
		return MyApp.driver.isConnected();
	}

	protected void closeDevice() {
		MyApp.driver.CloseDevice();
	}
}

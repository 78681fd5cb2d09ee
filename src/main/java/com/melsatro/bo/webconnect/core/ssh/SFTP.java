/*
 * Runs a caller-supplied operation against a remote SFTP server over JSch. Host, port, user,
 * password and connect timeout arrive through optional property injection, and port and timeout
 * keep their defaults when no value is injected. execute opens a password session with strict host
 * key checking, then an sftp channel, and hands the channel to the closure. It always disconnects
 * the channel and then the session, and logs the elapsed time. Every failure reaches the caller as
 * SSHException; an SSHException thrown by the operation passes through as it is, and any other
 * exception is wrapped.
 */
package com.melsatro.bo.webconnect.core.ssh;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.Closure;
import com.melsatro.bo.webconnect.core.util.StopWatch;
import com.melsatro.bo.webconnect.core.util.StringUtils;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;

public class SFTP {
  static final String PROPERTY_KEY_HOST = "sftp.host";
  static final String PROPERTY_KEY_PORT = "sftp.port";
  static final String PROPERTY_KEY_USER = "sftp.user";
  static final String PROPERTY_KEY_PASSWORD = "sftp.password";
  static final String PROPERTY_KEY_TIME_OUT = "sftp.timeOut";
  public static final PropertyKey<String> PROPERTY_HOST = PropertyKey.stringKey(PROPERTY_KEY_HOST);
  public static final PropertyKey<Integer> PROPERTY_PORT = PropertyKey.intKey(PROPERTY_KEY_PORT);
  public static final PropertyKey<String> PROPERTY_USER = PropertyKey.stringKey(PROPERTY_KEY_USER);
  public static final PropertyKey<String> PROPERTY_PASSWORD = PropertyKey.stringKey(PROPERTY_KEY_PASSWORD);
  public static final PropertyKey<TimeLength> PROPERTY_TIME_OUT = new PropertyKey<TimeLength>(PROPERTY_KEY_TIME_OUT,TimeLength.class);
  /**
   * Used unless a timeout is injected; 30 seconds becomes 30000 ms in session.connect.
   */
  public static final TimeLength DEFAULT_TIME_OUT = TimeLength.seconds(30L);
  public static final TimeLength NO_TIME_OUT = TimeLength.ZERO;
  
  String host;
  int port = 22;
  String user;
  String password;
  TimeLength timeOut = DEFAULT_TIME_OUT;
  
  Logger logger = new LoggerImpl();
  
  public void execute(Closure<ChannelSftp> operation){
    // Host may be left unset at injection time, but a connection without one is refused here,
    // before any JSch object is used.
    if(!StringUtils.hasText(host)){
      throw new IllegalArgumentException("host is required");
    }
    JSch jsch = new JSch();
    Session session = null;
    ChannelSftp sftp = null;
    StopWatch watch = new StopWatch();
    try {
      logger.log(SFTP.class,String.format("connecting to sftp, host=%s, port=%d, user=%s", host, port, user));
      // The user's ~/.ssh/known_hosts is loaded only if it exists; with StrictHostKeyChecking set
      // to yes, a host key not found there makes session.connect fail, and that failure surfaces
      // as SSHException.
      File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
      if (knownHosts.isFile()) {
        jsch.setKnownHosts(knownHosts.getAbsolutePath());
      }
      session = jsch.getSession(user, host, port);
      session.setConfig("StrictHostKeyChecking", "yes");
      session.setPassword(password);
      // The timeout is converted to milliseconds and narrowed to int, e.g. the default of 30
      // seconds becomes 30000.
      session.connect((int) timeOut.toMilliseconds());
      sftp = (ChannelSftp) session.openChannel("sftp");
      sftp.connect();
      operation.with(sftp);
    } catch (SSHException e) {
      throw e;
    } catch (Exception e){
      throw new SSHException(e);
    }
    finally {
      if (sftp != null) {
        sftp.disconnect();
      }
      if (session != null) {
        session.disconnect();
      }
      logger.log(SFTP.class,String.format("finished sftp operation, elapsedTime=%d", watch.elapsedTime()));
    }
    
  }
  
  @Inject
  public void setHost(@Property(value=PROPERTY_KEY_HOST,optional=true) String host) {
    this.host = host;
  }

  @Inject
  public void setPort(@Property(value=PROPERTY_KEY_PORT,optional=true) Integer port) {
    // The property is optional, so null keeps the default port 22 instead of setting it to zero.
    if (port != null) {
      this.port = port;
    }
  }

  @Inject
  public void setTimeOut(@Property(value=PROPERTY_KEY_TIME_OUT, optional=true) TimeLength timeOut) {
    // A null value keeps the 30 second default.
    if (timeOut != null) {
      this.timeOut = timeOut;
    }
  }

  @Inject
  public void setUser(@Property(value=PROPERTY_KEY_USER,optional=true) String user) {
    this.user = user;
  }

  @Inject
  public void setPassword(@Property(value=PROPERTY_KEY_PASSWORD,optional=true) String password) {
    this.password = password;
  }
  
  @Inject
  public void setLogger(Logger logger) {
    this.logger = logger;
  }
}

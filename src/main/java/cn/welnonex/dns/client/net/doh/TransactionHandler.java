package cn.welnonex.dns.client.net.doh;

import cn.welnonex.dns.client.net.dns.DnsQuestion;

/**
 * Callers pass each question together with the Transaction it belongs to.
 */
public interface TransactionHandler {

  /** Handles the question together with its transaction */
  void handle(DnsQuestion question, Transaction transaction);
}

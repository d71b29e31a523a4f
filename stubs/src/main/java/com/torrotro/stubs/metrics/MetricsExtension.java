/*
 * Stand-in for the `metrics` extension of `nebula.metrics`: the Elasticsearch index, host, port and credentials.
 */
package com.torrotro.stubs.metrics;

/**
 * Plain properties with no checks: only hostname and httpPort have defaults (localhost and 9200),
 * and the rest stay null until set.
 */
public class MetricsExtension {
    private String indexName;
    private String hostname = "localhost";
    private int httpPort = 9200;
    private String esBasicAuthUsername;
    private String esBasicAuthPassword;

    public String getIndexName() { return indexName; }
    public void setIndexName(String indexName) { this.indexName = indexName; }
    public String getHostname() { return hostname; }
    public void setHostname(String hostname) { this.hostname = hostname; }
    public int getHttpPort() { return httpPort; }
    public void setHttpPort(int httpPort) { this.httpPort = httpPort; }
    public String getEsBasicAuthUsername() { return esBasicAuthUsername; }
    public void setEsBasicAuthUsername(String esBasicAuthUsername) { this.esBasicAuthUsername = esBasicAuthUsername; }
    public String getEsBasicAuthPassword() { return esBasicAuthPassword; }
    public void setEsBasicAuthPassword(String esBasicAuthPassword) { this.esBasicAuthPassword = esBasicAuthPassword; }
}

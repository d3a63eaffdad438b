// Stand-in for RequestMethod of the com.tylersmith.net REST client (a snippet never published to a
// registry): the HTTP methods RestClient.execute takes.
package com.tylersmith.net;

public enum RequestMethod {
    GET
}

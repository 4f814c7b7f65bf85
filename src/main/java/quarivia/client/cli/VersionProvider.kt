/*
 * Supplies picocli's version text, one line per client info string from HostInfo.
 */
package quarivia.client.cli

import picocli.CommandLine.IVersionProvider

import quarivia.client.util.HostInfo

class VersionProvider : IVersionProvider {

    override fun getVersion(): Array<String> {
        return HostInfo.getClientInfos().toTypedArray()
    }
}

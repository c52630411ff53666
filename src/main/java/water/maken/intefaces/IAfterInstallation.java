/*
 * Callback delivering a success flag and an EFirstInstallationResult after installation.
 */
package water.maken.intefaces;

import water.maken.enums.EFirstInstallationResult;

public interface IAfterInstallation {
    void afterInstallationCallback(boolean ok, EFirstInstallationResult result);
}

package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import java.util.List;

/**
 * Latest firmware list, read from the firmware Lambda or from firmwares.json. The top level is the
 * G2 fan firmware; gen3fan and uvcfan carry the G3 and UVC fans and their remotes.
 */
public class GetLatestFWResponse {
    String version;
    String link;
    Gen3fanBean gen3fan;
    UvcfanBean uvcfan;

    public String getVersion() {
        return version;
    }

    public String getLink() {
        return link;
    }

    public Gen3fanBean getGen3fan() {
        return gen3fan;
    }

    public UvcfanBean getUvcfan() {
        return uvcfan;
    }

    public static class Gen3fanBean {
        String version;
        String link;
        List<G3RemoteBean> remotes;

        public String getVersion() {
            return version;
        }

        public String getLink() {
            return link;
        }

        public List<G3RemoteBean> getRemotes() {
            return remotes;
        }

        /**
         * One remote's firmware: hardwareVersion is "major.minor", url the firmware file.
         */
        public static class G3RemoteBean {
            String hardwareVersion;
            String firmwareVersion;
            String url;

            public String getHardwareVersion() {
                return hardwareVersion;
            }

            public String getFirmwareVersion() {
                return firmwareVersion;
            }

            public String getUrl() {
                return url;
            }
        }
    }

    public static class UvcfanBean {
        String version;
        List<UVCRemotesBean> remotes;

        public String getVersion() {
            return version;
        }

        public List<UVCRemotesBean> getRemotes() {
            return remotes;
        }

        /**
         * Same keys as a G3 remote.
         */
        public static class UVCRemotesBean extends Gen3fanBean.G3RemoteBean {
        }
    }
}

package org.lorsano.inclusivehub;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int otudere_logo = 0x7f010000;
        public static int serendipity_logo = 0x7f010001;

        private drawable() {
        }
    }

    public static final class raw {
        public static int nigeria_states_lgas = 0x7f020000;
        public static int sslcom_tls_rsa_root_2022 = 0x7f020001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f050000;
        public static int data_extraction_rules = 0x7f050001;
        public static int network_security_config = 0x7f050002;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {
        }
    }
}

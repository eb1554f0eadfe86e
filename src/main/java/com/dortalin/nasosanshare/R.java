package com.dortalin.nasosanshare;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int logo_dortalin;

        static {
            drawable.logo_dortalin = 2130968582;
        }
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher;
        public static int ic_launcher_round;

        static {
            mipmap.ic_launcher = 2131230720;
            mipmap.ic_launcher_round = 2131230721;
        }
    }

    public static final class string {
        private string() {
        }

        public static int nomeapp;

        static {
            string.nomeapp = 2131296340;
        }
    }

    public static final class style {
        private style() {
        }

        public static int TemaDortaLinShare;

        static {
            style.TemaDortaLinShare = 2131361796;
        }
    }

    public static final class xml {
        private xml() {
        }

        public static int percorsi_fileprovider;

        static {
            xml.percorsi_fileprovider = 2131492864;
        }
    }
}

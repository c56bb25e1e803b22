package androidx.cardview;

public final class R
{
    private R() {
    }
    
    public static final class attr
    {
        private attr() {
        }
        
        public static final int cardBackgroundColor;
        public static final int cardCornerRadius;
        public static final int cardElevation;
        public static final int cardMaxElevation;
        public static final int cardPreventCornerOverlap;
        public static final int cardUseCompatPadding;
        public static final int cardViewStyle;
        public static final int contentPadding;
        public static final int contentPaddingBottom;
        public static final int contentPaddingLeft;
        public static final int contentPaddingRight;
        public static final int contentPaddingTop;
        
        static {
            cardBackgroundColor = 2130968743;
            cardCornerRadius = 2130968744;
            cardElevation = 2130968745;
            cardMaxElevation = 2130968747;
            cardPreventCornerOverlap = 2130968748;
            cardUseCompatPadding = 2130968749;
            cardViewStyle = 2130968750;
            contentPadding = 2130968936;
            contentPaddingBottom = 2130968937;
            contentPaddingLeft = 2130968939;
            contentPaddingRight = 2130968940;
            contentPaddingTop = 2130968942;
        }
    }
    
    public static final class color
    {
        public static final int cardview_dark_background;
        public static final int cardview_light_background;
        public static final int cardview_shadow_end_color;
        public static final int cardview_shadow_start_color;
        
        static {
            cardview_dark_background = 2131099692;
            cardview_light_background = 2131099693;
            cardview_shadow_end_color = 2131099694;
            cardview_shadow_start_color = 2131099695;
        }
        
        private color() {
        }
    }
    
    public static final class dimen
    {
        public static final int cardview_compat_inset_shadow;
        public static final int cardview_default_elevation = 2131165272;
        public static final int cardview_default_radius = 2131165273;
        
        static {
            cardview_compat_inset_shadow = 2131165271;
        }
        
        private dimen() {
        }
    }
    
    public static final class style
    {
        public static final int Base_CardView = 2131951633;
        public static final int CardView;
        public static final int CardView_Dark = 2131951908;
        public static final int CardView_Light = 2131951909;
        
        static {
            CardView = 2131951907;
        }
        
        private style() {
        }
    }
    
    public static final class styleable
    {
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
        public static final int[] CardView;
        
        static {
            CardView = new int[] { 16843071, 16843072, 2130968743, 2130968744, 2130968745, 2130968747, 2130968748, 2130968749, 2130968936, 2130968937, 2130968939, 2130968940, 2130968942 };
        }
        
        private styleable() {
        }
    }
}

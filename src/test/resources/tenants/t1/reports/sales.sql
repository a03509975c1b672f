select shop, sum(amount) from t1_sales group by shop

select count(*) from sales
